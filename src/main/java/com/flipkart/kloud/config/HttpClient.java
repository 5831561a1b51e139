/*
 * Reads and watches config buckets over plain HTTP through one Apache HttpClient. Every call goes
 * through fetchBucket, which validates the name, builds the URI, adds client identity and version
 * headers, and returns the response only for status 200; any other status is decoded into a typed
 * exception and thrown. One-shot reads decode the body into a Bucket and release the connection in
 * a finally block. watchBucket instead hands the still-open response to an HttpWatchExecutor on
 * the executor service, which reads it, releases it and calls watchBucket again. shutdown closes
 * the client.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient implements BucketAPI {
    /**
     * Used as both the pool total and the per-route limit; since every request goes to one host
     * and port, up to 20 connections can be open at once, and each open watch response holds one
     * until its body is read or consumed.
     */
    private static int DEFAULT_CONNECTIONS = 20;
    private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);
    private final String host;
    private final int port;
    private final int apiVersion;
    private final int connectTimeout;
    /**
     * Sent as headers on every request; they stay UNKNOWN if the local host lookup fails or the
     * injected-client constructor is used, since only the pooled constructor resolves them.
     */
    private String clientIpv4 = "UNKNOWN";
    private String clientHost = "UNKNOWN";

    private final CloseableHttpClient client;
    private ExecutorService executorService;

    public HttpClient(String host, int port, int apiVersion, int connectTimeout, ExecutorService executorService) {
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
        this.connectTimeout = connectTimeout;
        this.executorService = executorService;
        PoolingHttpClientConnectionManager connmgr = new PoolingHttpClientConnectionManager();
        connmgr.setDefaultSocketConfig(SocketConfig.custom().setSoKeepAlive(true).build());
        connmgr.setMaxTotal(DEFAULT_CONNECTIONS);
        connmgr.setDefaultMaxPerRoute(DEFAULT_CONNECTIONS);
        client = HttpClients.custom().setConnectionManager(connmgr).build();
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            clientIpv4 = localhost.getHostAddress();
            clientHost = localhost.getCanonicalHostName();
        } catch (Exception e) {
            logger.error("Failed to fetch IPv4 of the local host", e);
        }
    }

    /**
     * Uses the given client as is, with no pool setup and no local host lookup.
     */
    public HttpClient(String host, int port, int apiVersion, int connectTimeout, CloseableHttpClient client, ExecutorService executorService) {
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
        this.connectTimeout = connectTimeout;
        this.client = client;
        this.executorService = executorService;
    }

    public Bucket fetchBucketLatest(String name) throws IOException, ConfigServiceException {
        CloseableHttpResponse resp = null;
        try {
            // A source version of -1 sends no version header and a requested version of 0 adds no
            // version parameter, so the request names no version at all.
            resp = fetchBucket(name, false, -1, 0);
            return parseGetBucketResponse(name, resp);
        } finally {
            closeSafely(resp);
        }
    }

    public Bucket fetchBucketVersion(String name, int requestedVersion) throws IOException, ConfigServiceException {
        CloseableHttpResponse resp = null;
        try {
            // The version goes in the query string only when positive: 5 gives version=5, while 0
            // or less sends the same request as fetchBucketLatest.
            resp = fetchBucket(name, false, 0, requestedVersion);
            return parseGetBucketResponse(name, resp);
        } finally {
            closeSafely(resp);
        }
    }

    public void watchBucket(DynamicBucket dynamicBucket) throws ConfigServiceException {
        try {
            // The watch flag goes in the query string and the bucket's current version, when
            // positive, in a header; a non-200 reply throws its decoded exception from here with
            // no delay.
            CloseableHttpResponse resp = fetchBucket(dynamicBucket.getName(), true, dynamicBucket.getVersion(), 0);
            try {
                dynamicBucket.connected();
                executorService.execute(new HttpWatchExecutor(resp, this, dynamicBucket));
            } catch (RuntimeException e) {
                // No task owns the response then, so it is closed here to free its connection.
                resp.close();
                throw e;
            }
        } catch (IOException e) {
            // An I/O failure waits one second before being rethrown as SERVER_ERROR, and the retry
            // loop in HttpWatchExecutor then pauses another second, so such retries come about two
            // seconds apart.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                logger.info("Sleep interrupted");
            }
            throw new ConfigServiceException("Something went wrong. " + e.getClass().getSimpleName() + ": " + e.getMessage(), ConfigServiceException.TYPE.SERVER_ERROR);
        }
    }

    public void shutdown() {
        try {
            client.close();
        } catch (IOException e) {
            logger.error("Failed to close HTTP client", e);
        }
    }
    protected CloseableHttpResponse fetchBucket(String name, boolean watch, int sourceVersion, int requestedVersion) throws IOException, ConfigServiceException {
        Bucket.validateName(name);
        URI uri = bucketUri(name, watch, requestedVersion);
        HttpGet request = new HttpGet(uri);
        request.addHeader(Constants.CLIENT_IPV4_HEADER, clientIpv4);
        request.addHeader(Constants.CLIENT_HOST_HEADER, clientHost);
        // Only the connect timeout is set per request; how long a read may wait is left to the
        // client's default socket settings.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .build());
        if (sourceVersion > 0)
            request.addHeader(Constants.BUCKET_VERSION_HEADER, String.valueOf(sourceVersion));
        CloseableHttpResponse resp = client.execute(request);
        // Only status 200 hands the open response back; the caller then owns it and must read or
        // consume its body, as closeSafely does, so its pooled connection is released.
        if (resp.getStatusLine().getStatusCode() == 200)
            return resp;
        else {
            // The error body is read fully here and decoded through ErrorRepresentation, whose
            // type picks the exception class.
            throw parseError(name, EntityUtils.toString(resp.getEntity()));
        }
    }

    private Bucket parseGetBucketResponse(String name, CloseableHttpResponse response) throws IOException, ConfigServiceException {
        String entity = EntityUtils.toString(response.getEntity());
        try {
            return JSON.decode(entity, Bucket.class);
        } catch (IOException e) {
            logger.error(String.format("Failed parsing bucket response for bucket %s: %s", name, entity), e);
            // A body that is not a Bucket is not decoded as an error here; it becomes SERVER_ERROR
            // with the raw body in the message.
            throw new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity),
                    ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    private ConfigServiceException parseError(String name, String entity) {
        try {
            ErrorRepresentation error = JSON.decode(entity, ErrorRepresentation.class);
            return error.getException();
        } catch (IOException e) {
            logger.error(String.format("Failed parsing error response for bucket %s: %s", name, entity), e);
            return new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity),
                    ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    protected void closeSafely(HttpResponse response) {
        if (response != null) {
            try {
                // Consuming the entity, rather than closing the response, returns the connection
                // to the pool for reuse; EntityUtils skips a null entity.
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                logger.error(String.format("Error while consming entity: %s", e.getMessage()), e);
            }
        }
    }

    private URI bucketUri(String name, boolean watch, int version) {
        try {
            // With API version 1 and name b the path is /v1/buckets/b; watch adds watch=true and a
            // positive version adds version with that number.
            URIBuilder builder = new URIBuilder().setScheme("http")
                    .setHost(host)
                    .setPort(port).setPath("/v" + apiVersion + "/buckets/" + name);
            if (watch)
                builder.addParameter("watch", "true");
            if (version > 0)
                builder.addParameter("version", String.valueOf(version));
            return builder.build();
        } catch (URISyntaxException e) {
            // Wrapped as an unchecked IllegalArgumentException, so it escapes the declared
            // IOException and ConfigServiceException.
            throw new IllegalArgumentException(String.format("Invalid uri to fetch bucket: %s", name), e);
        }
    }
}
