/*
 * Runs on the client's executor service to finish a watch: HttpClient.watchBucket sends the watch
 * request and passes its successful response here. The body is parsed either as a new Bucket or,
 * failing that, as an error whose class picks the reaction: update, timeout, stale server,
 * deletion, not found, or any other failure. Reactions that continue the watch call watchAgain,
 * which loops through watchBucket and so schedules a fresh executor for the next response.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.BucketDeletedException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.error.StaleServerException;
import com.flipkart.kloud.config.error.WatchTimeoutException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles one watch response, updates the bucket, then always registers the next watch, except
 * when the bucket is deleted or not found, or the client is shut down.
 */
public class HttpWatchExecutor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(HttpWatchExecutor.class);
    private CloseableHttpResponse response;
    private HttpClient client;
    private DynamicBucket bucket;

    public HttpWatchExecutor(CloseableHttpResponse response, HttpClient client, DynamicBucket bucket) {
        this.response = response;
        this.client = client;
        this.bucket = bucket;
    }

    @Override
    public void run() {
        try {
            logger.debug(String.format("WATCH_BUCKET %s", bucket.getName()));
            try {
                // Any error body read here came with status 200, since fetchBucket throws for
                // every other status before a watch task is created.
                String entity = EntityUtils.toString(response.getEntity());
                Bucket newBucket = parseResponse(bucket.getName(), entity);
                // getVersion is read before updateBucket, so the logged version is the one held
                // before this response.
                logger.debug(String.format("WATCH_RESPONSE UPDATED %s %d", bucket.getName(), bucket.getVersion()));
                // An empty body parses to null, which is passed to updateBucket as is.
                bucket.updateBucket(newBucket);
                watchAgain();
            } catch (WatchTimeoutException e) {
                logger.debug(String.format("WATCH_RESPONSE TIMEOUT %s", bucket.getName()));
                watchAgain();
            } catch (StaleServerException e) {
                logger.debug(String.format("WATCH_RESPONSE STALE %s", bucket.getName()));
                bucket.disconnected(e);
                watchAgain();
            } catch (BucketDeletedException e) {
                logger.debug(String.format("WATCH_RESPONSE DELETED %s", bucket.getName()));
                bucket.deleteBucket();
            } catch(NotFoundException e) {
                logger.debug(String.format("WATCH_RESPONSE BUCKET_NOT_FOUND %s", bucket.getName()));
                bucket.disconnected(e);
            } catch (Exception e) {
                logger.error(String.format("WATCH_RESPONSE FAILED %s %s", bucket.getName(), e.getMessage()), e);
                bucket.disconnected(e);
                // lets wait for some time before retry
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.error("Sleep interrupted!", ex);
                }
                watchAgain();
            }
        } catch(Exception e) {
            logger.error(String.format("Exception during watch callbacks for bucket %s", bucket.getName()), e);
            watchAgain();
        } finally {
            // Consumes whatever of the body is still unread, as when reading or parsing failed, so
            // the connection returns to the pool.
            client.closeSafely(response);
        }
    }

    private void watchAgain() {
        // Retries forever at one-second intervals, and interrupts are logged and swallowed, so
        // this returns only once a new watch is registered or the client is shut down.
        while (true) {
            try {
                client.watchBucket(bucket);
                return;
            } catch (IllegalStateException e) {
                // The shut-down client's connection pool refuses every request, so the watch ends.
                return;
            } catch (Exception e) {
                // Each failed attempt is reported to the bucket before the one-second pause, so
                // listeners may see repeated disconnects.
                bucket.disconnected(e);
                logger.error(String.format("Error while reseting a watch on %s", bucket.getName()), e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    logger.error("Sleep interrupted!");
                }
            }
        }
    }

    private Bucket parseResponse(String name, String entity) throws IOException, ConfigServiceException {
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        try {
            return JSON.decode(entity, Bucket.class);
        } catch (IOException e) {
            // A body that does not decode as a Bucket is taken as an error, and its typed
            // exception is thrown so run can dispatch on the exception's class.
            throw parseException(name, entity);
        }
    }

    /**
     * Same decoding as HttpClient.parseError; an unparseable body becomes SERVER_ERROR, which run
     * handles with the generic pause and re-watch.
     */
    private ConfigServiceException parseException(String name, String entity) {
        try {
            ErrorRepresentation error = JSON.decode(entity, ErrorRepresentation.class);
            return error.getException();
        } catch (IOException e) {
            logger.error(String.format("Failed parsing error response for bucket %s: %s", name, entity), e);
            return new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity),
                    ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }
}
