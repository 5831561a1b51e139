package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client used to access the config server.
 * This client abstracts all http communication and can be used to fetch/watch buckets
 * It is thread safe and must be shutdown when you are done using it. {@link #shutdown()}
 */
public class ConfigClient
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigClient.class);
    /**
     * This pool is static and shared by every ConfigClient in the JVM, so no client's shutdown
     * stops it. Its 20 daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(20, new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ConfigWatchThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Connect timeout in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int DEFAULT_CACHE_SIZE = 50;
    private final DynamicBucketCache dynamicBuckets;
    private final Cache<String, Bucket> buckets;
    private HttpClient client;

    /**
     * Creates a new config client with default connect timeout which connects to a node running on passed host and port
     */
    public ConfigClient(String host, int port, int apiVersion)
    {
        this(host, port, apiVersion, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a new config client which connects to a node running on passed host and port
     *
     * @param host config server host
     * @param port config server port
     * @param apiVersion api version of config server
     * @param timeout Http connect timeout (in millis)
     */
    public ConfigClient(String host, int port, int apiVersion, int timeout)
    {
        this(new HttpClient(host, port, apiVersion, timeout, DEFAULT_EXECUTOR), DEFAULT_CACHE_SIZE);
    }

    /**
     * Create a new config client that will talk to a config server node using provided client
     *
     * @param client Http client to talk to a config server node
     * @param cacheSize size of cache for fixed version buckets, dynamic bucket cache is not limited
     */
    public ConfigClient(HttpClient client, int cacheSize)
    {
        this.client = client;
        this.dynamicBuckets = new DynamicBucketCache();
        // Guava evicts entries once cacheSize is exceeded. A fixed version never changes, so
        // entries need no expiry.
        this.buckets = CacheBuilder.newBuilder().maximumSize(cacheSize).build();
    }

    /**
     * Fetches the latest bucket from config server without a version. The bucket is watched by the client automatically
     * for changes. You can use the returned bucket and get the latest keys
     * <p>
     * Note: This method is cached. If the bucket is present in cache, it is returned from cache instead of calling the server.
     *       See {@link #getBucket(String, int)} for more details
     *
     * @param bucketName bucket name
     * @return bucket with latest version
     * @throws IOException Exceptions thrown in http communication with config server
     * @throws ConfigServiceException Exceptions thrown by config server
     */
    public DynamicBucket getDynamicBucket(String bucketName) throws IOException, ConfigServiceException {
        // Dynamic buckets always run listener callbacks on DEFAULT_EXECUTOR, even when a custom
        // HttpClient was supplied.
        return dynamicBuckets.getDynamicBucket(bucketName, client, DEFAULT_EXECUTOR);
    }

    /**
     * Get a bucket with a given version.
     * <p>
     * You should probably be using {@link #getDynamicBucket(String)} to get buckets with the latest version
     * and automatic watches. This method is useful when you want to fetch a fixed older version of the bucket.
     * <p>
     * Since these get requests are returned for a specific version of the bucket and watches are not needed, this method is cached.
     * You can configure the size of the cache by using {@link ConfigClient#ConfigClient(HttpClient, int)}
     *
     * @param bucketName bucket name
     * @param version bucket version
     * @return bucket with given version
     * @throws ConfigServiceException exceptions returned by config server
     * @throws IOException http communication errors
     */
    public Bucket getBucket(final String bucketName, final int version) throws ConfigServiceException, IOException {
        try
        {
            String key = cacheKey(bucketName, version);

            // Guava loads each missing key once. Concurrent callers for the same key wait for that
            // load instead of fetching again. A failed load is not cached.
            return buckets.get(key, new Callable<Bucket>()
            {
                @Override
                public Bucket call() throws Exception {
                    return client.fetchBucketVersion(bucketName, version);
                }
            });
        }
        catch (ExecutionException e)
        {
            // Guava wraps the loader's exception in ExecutionException. It is unwrapped here to
            // the declared types, and any other cause is cast to IOException.
            if (e.getCause() instanceof ConfigServiceException)
            {
                logger.error(e.getMessage(), e.getCause());
                throw (ConfigServiceException) e.getCause();
            }
            else
            {
                logger.error(e.getMessage(), e.getCause());
                throw (IOException) e.getCause();
            }
        }
    }

    /**
     * Returns the cache key (name|version)
     *
     * @param bucketName bucket name
     * @param version version
     * @return Key to use in cache
     */
    String cacheKey(String bucketName, int version)
    {
        // For example, "orders|3". The bucket name regex excludes "|", so different name and
        // version pairs cannot produce the same key.
        return bucketName + "|" + version;
    }

    /**
     * Stops all watches and allocated resources. It is no more usable after this.
     */
    public void shutdown()
    {
        client.shutdown();
    }
}
