package com.flipkart.kloud.config;

import java.util.List;
import java.util.Map;

/**
 * Read contract shared by Bucket and DynamicBucket. It is package-private, so outside callers use
 * the concrete classes.
 */
interface BucketInterface
{

    /**
     * Returns the boolean value for key, null if the key is absent.
     */
    Boolean getBoolean(String key);

    /**
     * Returns the array by key
     *
     * @param key the key
     * @return Array of boolean values, null if key is absent
     */
    List<Boolean> getBooleanArray(String key);

    /**
     * Returns the int value for key
     *
     * @param key the key
     * @return int value, null if key is absent
     */
    Integer getInt(String key);

    /**
     * Returns the array by key
     *
     * @param key the key
     * @return Array of int values, null if key is absent
     */
    List<Integer> getIntArray(String key);

    /**
     * Returns the double value for key
     *
     * @param key the key
     * @return double value, null if key is absent
     */
    Double getDouble(String key);

    /**
     * Returns the array by key
     *
     * @param key the key
     * @return Array of double values, null if key is absent
     */
    List<Double> getDoubleArray(String key);

    /**
     * Returns the string value for key
     *
     * @param key the key
     * @return string value, null if key is absent
     */
    String getString(String key);

    /**
     * Returns the array by key
     *
     * @param key the key
     * @return Array of String values, null if key is absent
     */
    List<String> getStringArray(String key);

    /**
     * Returns all key values of the bucket.
     */
    Map<String, Object> getKeys();

    BucketMetadata getMetadata();

    /**
     * The version comes from the bucket metadata.
     */
    int getVersion();

    String getName();
}
