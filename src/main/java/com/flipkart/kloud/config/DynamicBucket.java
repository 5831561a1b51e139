package com.flipkart.kloud.config;

import com.codahale.metrics.Meter;
import com.flipkart.kloud.config.error.BadRequestException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.utils.Metrics;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bucket to which you can subscribe to updates.
 * This class is handled by {@link com.flipkart.kloud.config.DynamicBucketCache}
 * Clients needing to add update listeners can use the {@link #addListener(BucketUpdateListener)} and use the bucket with
 * {@link ConfigClient#getDynamicBucket(String)}
 * <p>
 * Multiple listeners can be added to a bucket and can be removed as well
 * If a listener is not removed, it can leak memory
 * <p>
 * Bucket updates are notified to the listeners in a separate thread
 */
public class DynamicBucket implements BucketInterface
{
    private static final Logger logger = LoggerFactory.getLogger(DynamicBucket.class);
    private static final Meter listenersCount = Metrics.getRegistry().meter("DynamicBuckets.Listeners");

    private final ExecutorService executorService;
    /**
     * Starts as connected, so the first disconnected call notifies listeners. Later calls stay
     * silent until connected is called.
     */
    private volatile boolean isConnected = true;
    private volatile boolean isShutDown = false;
    /**
     * Last watch failure, passed to listeners that are added while disconnected.
     */
    private volatile Exception watchException;

    private String bucketName;
    /**
     * Replaced as a whole on each update. It is volatile so the unsynchronized getters see the
     * latest snapshot.
     */
    private volatile Bucket bucket;
    private final BucketAPI api;
    private ConcurrentLinkedQueue<BucketUpdateListener> listeners = new ConcurrentLinkedQueue<>();

    protected DynamicBucket(String bucketName, final BucketAPI api, ExecutorService executorService) {
        this.bucketName = bucketName;
        this.api = api;
        this.executorService = executorService;
    }

    /**
     * The fetch happens before the watch, so bucket is set before watch callbacks can arrive.
     * Getters throw NullPointerException until then.
     */
    protected synchronized void init() throws IOException, ConfigServiceException
    {
        logger.debug(String.format("Initializing bucket %s", bucketName));
        setBucket(api.fetchBucketLatest(bucketName));
        api.watchBucket(this);
    }

    /**
     * This only blocks new listeners. It does not stop the watch or clear existing listeners.
     */
    protected synchronized void shutdown()
    {
        isShutDown = true;
    }

    /**
     * A listener added while disconnected gets a disconnected callback at once with the last watch
     * exception, because it missed the earlier one. After shutdown this throws
     * BadRequestException.
     */
    public synchronized void addListener(final BucketUpdateListener listener) throws ConfigServiceException
    {
        if (!isShutDown)
        {
            logger.debug(String.format("Adding listener [%s] to bucket %s", listener.getClass().getName(), bucketName));
            listeners.add(listener);
            listenersCount.mark();

            //notify if disconnected
            if (!isConnected)
            {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.disconnected(getName(), watchException);
                    }
                });
            }
        }
        else
        {
            logger.info(String.format("Attempt to add listener [%s] to deleted bucket %s",
                    listener.getClass().getName(), bucketName));
            throw new BadRequestException("Bucket is deleted");
        }
    }

    public synchronized void removeListener(BucketUpdateListener listener)
    {
        logger.debug(String.format("Removing lsitener [%s] from %s", listener.getClass().getName(), bucketName));
        // The meter is adjusted only when the listener was actually registered, so removing it
        // twice changes it once.
        if (listeners.remove(listener))
        {
            listenersCount.mark(-1);
        }
    }

    public synchronized void updateBucket(final Bucket newBucket)
    {
        logger.debug(String.format("Bucket %s was updated to version %d",
                                                            bucketName, newBucket.getVersion()));
        // The old snapshot is captured before the swap so listeners receive both versions.
        final Bucket oldBucket = this.bucket;
        setBucket(newBucket);

        // Each callback is a separate executor task. Callbacks may run concurrently and out of
        // order, and a slow listener does not hold this lock.
        for (final BucketUpdateListener listener: listeners)
        {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    listener.updated(oldBucket, newBucket);
                }
            });
        }
    }

    public synchronized void deleteBucket()
    {
        logger.debug(String.format("Bucket %s was deleted", bucketName));
        for (final BucketUpdateListener listener: listeners)
        {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The name is read from the current bucket when the task runs, not when the
                    // delete arrived.
                    listener.deleted(bucket.getName());
                }
            });
        }
    }

    public synchronized void disconnected(final Exception e)
    {
        logger.debug(String.format("Bucket %s was disconnected", bucketName));

        // The exception is stored even when already disconnected, so late listeners see the most
        // recent one.
        watchException = e;
        if (isConnected)
        {
            for (final BucketUpdateListener listener: listeners)
            {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.disconnected(bucket.getName(), e);
                    }
                });
            }
            // The flag changes only after the notifications are queued. Repeated disconnects
            // notify only once.
            isConnected = false;
        }
    }

    public synchronized void connected()
    {
        logger.debug(String.format("Bucket %s was connected", bucketName));
        // Only a change from disconnected notifies listeners. A call while already connected is
        // silent.
        if (!isConnected)
        {
            for (final BucketUpdateListener listener: listeners)
            {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.connected(bucket.getName());
                    }
                });
            }
            isConnected = true;
        }
    }

    @Override
    public Map<String, Object> getKeys() {
        return bucket.getKeys();
    }

    @Override
    public BucketMetadata getMetadata() {
        return bucket.getMetadata();
    }

    @Override
    public int getVersion() {
        return bucket.getVersion();
    }

    @Override
    public String getName() {
        return bucket.getName();
    }

    /**
     * Null until init has fetched the bucket.
     */
    public Bucket getBucket() {
        return bucket;
    }

    private synchronized void setBucket(Bucket bucket) {
        this.bucket = bucket;
    }

    public String getBucketJSON() throws IOException {
        return bucket.getBucketJSON();
    }

    /**
     * Returns the boolean value for key
     *
     * @param key the key
     * @return boolean value, null if key is absent
     */
    @Override
    public Boolean getBoolean(String key) {
        return bucket.getBoolean(key);
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of boolean values, null if key is absent
     */
    @Override
    public List<Boolean> getBooleanArray(String key) {
        return bucket.getBooleanArray(key);
    }

    /**
     * Returns the int value for key
     *
     * @param key the key
     * @return int value, null if key is absent
     */
    @Override
    public Integer getInt(String key) {
        return bucket.getInt(key);
    }


    /**
     * Returns the array by key
     * @param key the key
     * @return Array of int values, null if key is absent
     */
    @Override
    public List<Integer> getIntArray(String key)
    {
        return bucket.getIntArray(key);
    }

    /**
     * Returns the double value for key
     *
     * @param key the key
     * @return double value, null if key is absent
     */
    @Override
    public Double getDouble(String key) {
        return bucket.getDouble(key);
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of double values, null if key is absent
     */
    @Override
    public List<Double> getDoubleArray(String key)
    {
        return bucket.getDoubleArray(key);
    }

    /**
     * Returns the String value for key
     *
     * @param key the key
     * @return String value, null if key is absent
     */
    @Override
    public String getString(String key) {
        return bucket.getString(key);
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of String values, null if key is absent
     */
    @Override
    public List<String> getStringArray(String key)
    {
        return bucket.getStringArray(key);
    }

    @Override
    public String toString() {
        return "DynamicBucket{" +
                "bucket=" + bucket +
                '}';
    }
}
