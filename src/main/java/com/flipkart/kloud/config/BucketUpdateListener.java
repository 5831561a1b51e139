package com.flipkart.kloud.config;

/**
 * Listens for updates from the config server on subscribed buckets
 * Add a listener to a dynamic bucket to get updates via this callback
 *
 */
public interface BucketUpdateListener
{
    /**
     * Invoked when a bucket is updated
     *
     * @param oldBucket old version of bucket
     * @param newBucket new version of bucket
     */
    void updated(Bucket oldBucket, Bucket newBucket);

    /**
     * Invoked when a bucket is deleted
     *
     * @param bucketName name of deleted bucket
     */
    void deleted(String bucketName);

    /**
     * Invoked when bucket is disconnected from config server
     *
     * @param bucketName name of disconnected bucket
     * @param exception the exception which caused disconnect
     */
    void disconnected(String bucketName, Exception exception);

    /**
     * Invoked when bucket is reconnected
     *
     * @param bucketName name of connected bucket
     */
    void connected(String bucketName);
}
