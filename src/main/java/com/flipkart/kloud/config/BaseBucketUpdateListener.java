/*
 * Implements every bucket callback as a no-op, so a subclass overrides only the events it needs,
 * as the dynamic bucket cache's delete listener does.
 */
package com.flipkart.kloud.config;

public class BaseBucketUpdateListener implements BucketUpdateListener
{
    @Override
    public void updated(Bucket oldBucket, Bucket newBucket) {

    }

    @Override
    public void deleted(String bucketName) {

    }

    @Override
    public void disconnected(String bucketName, Exception exception) {

    }

    @Override
    public void connected(String bucketName) {

    }
}
