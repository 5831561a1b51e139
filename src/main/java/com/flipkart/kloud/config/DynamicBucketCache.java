package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.InternalServerError;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the cache of all dynamic buckets on this node
 * The buckets are initialized when a call is made to the {@link #getDynamicBucket(String, BucketAPI, ExecutorService)} method
 * Deletes of buckets (not updates) are handled by a single listener per bucket which removes it from the cache
 * This class is thread safe.
 */
public class DynamicBucketCache
{
    private static final Logger logger = LoggerFactory.getLogger(DynamicBucketCache.class);

    /**
     * Unbounded. An entry leaves only when its bucket is deleted.
     */
    private Cache<String, DynamicBucket> cache = CacheBuilder.newBuilder().build();

    /**
     * Returns the dynamic bucket given a name
     *
     * @param name bucket name
     * @return Dynamic bucket
     * @throws ConfigServiceException Exceptions thrown by config server
     */
    public DynamicBucket getDynamicBucket(final String name, final BucketAPI api, final ExecutorService executorService)
                                            throws ConfigServiceException
    {
        try
        {
            // Guava runs the loader once per name while concurrent callers wait, so init and the
            // server fetch happen once per bucket. A failed load is not cached, and the next call
            // retries.
            return cache.get(name, new Callable<DynamicBucket>() {
                @Override
                public DynamicBucket call() throws Exception {
                    logger.debug(String.format("Cache miss for dynamic bucket %s, creating new", name));
                    DynamicBucket newBucket = new DynamicBucket(name, api, executorService);
                    initDynamicBucket(newBucket);
                    return newBucket;
                }
            });
        }
        catch (ExecutionException e)
        {
            // Causes other than ConfigServiceException, such as an IOException from the fetch, are
            // wrapped as InternalServerError.
            if (e.getCause() instanceof ConfigServiceException)
                throw (ConfigServiceException) e.getCause();
            else
                throw new InternalServerError(e.getMessage(), e.getCause());
        }
    }

    private void initDynamicBucket(DynamicBucket dynamicBucket) throws Exception {
        dynamicBucket.init();
        // One listener per cached bucket removes it on deletion. It is registered after init, so
        // the bucket is already watched.
        dynamicBucket.addListener(new BaseBucketUpdateListener()
        {
            @Override
            public void deleted(String bucketName) {
                DynamicBucket bucket = cache.getIfPresent(bucketName);
                if (bucket != null)
                {
                    // Locks the same monitor as the bucket's synchronized methods, so addListener
                    // cannot run between removal and shutdown.
                    synchronized (bucket)
                    {
                        logger.debug(String.format("Removing bucket %s from cache as it was deleted", bucketName));
                        // The entry is invalidated before shutdown, so a later getDynamicBucket
                        // creates and fetches a fresh instance.
                        remove(bucketName);
                        //mark for shutdown
                        bucket.shutdown();
                    }
                }
            }
        });
    }

    private void remove(String name)
    {
        cache.invalidate(name);
    }

    public Long size()
    {
        return cache.size();
    }

    public Map<String, DynamicBucket> getDynamicCacheValues()
    {
        // Live read-only view of the cache, not a copy.
        return Collections.unmodifiableMap(cache.asMap());
    }
}
