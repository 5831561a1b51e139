/*
 * Declares the two server calls DynamicBucket.init makes, in this order: fetch the bucket's latest
 * version, then start watching it.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;

import java.io.IOException;

public interface BucketAPI
{
    Bucket fetchBucketLatest(String bucketName) throws IOException, ConfigServiceException;
    void watchBucket(DynamicBucket dynamicBucket) throws ConfigServiceException;
}
