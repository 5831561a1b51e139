package com.flipkart.kloud.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one version of a bucket: its metadata plus a concurrent map of key values.
 */
public class Bucket implements BucketInterface
{
    protected BucketMetadata metadata;
    protected ConcurrentHashMap<String, Object> keys;
    private volatile String bucketJSON;

    /**
     * Public constructor to create new bucket.
     * Missing keys are replaced by an empty map, no other validation is done here
     *
     * @param metadata Bucket metadata
     * @param keys key values pairs for this bucket
     */
    @JsonCreator
    public Bucket(@JsonProperty("metadata")BucketMetadata metadata, @JsonProperty("keys") ConcurrentHashMap<String,Object> keys)
    {
        this.metadata = metadata;
        // A null keys map becomes an empty one, so the getters never dereference a null map.
        this.keys = keys == null ? new ConcurrentHashMap<String, Object>() : keys;
    }

    /**
     * Returns null for an absent key. A value whose runtime type is not clazz or a subtype throws
     * ClassCastException. No conversion is attempted.
     */
    protected <V> V get(String key, Class<V> clazz)
    {
        Object object = keys.get(key);

        if (object != null)
        {
            if (clazz.isAssignableFrom(object.getClass()))
                return clazz.cast(object);
            else
                throw new ClassCastException(
                        String.format("Key %s (%s) is not of type %s", key, object.getClass().getName(), clazz.getName()));
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the boolean value for key
     *
     * @param key the key
     * @return boolean value, null if key is absent
     */
    @Override
    public Boolean getBoolean(String key) {
        Object value = keys.get(key);

        if (value != null)
        {
            // Non-Boolean values are parsed from their string form. Boolean.parseBoolean gives
            // true only for "true" in any case, so "yes" or 1 read as false.
            if (value instanceof Boolean)
                return (Boolean)value;
            else
                return Boolean.parseBoolean(keys.get(key).toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of boolean values, null if key is absent
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Boolean> getBooleanArray(String key) {
        // Only the List type is checked, not the element types. A list of strings is still
        // returned as List<Boolean> and fails with ClassCastException when an element is used.
        return get(key, List.class);
    }

    /**
     * Returns the int value for key
     *
     * @param key the key
     * @return int value, null if key is absent
     */
    @Override
    public Integer getInt(String key) {
        Object value = keys.get(key);

        if (value != null)
        {
            // Non-Integer values are parsed from their string form. "42" works, but a Double such
            // as 42.0, or a number outside int range, throws NumberFormatException.
            if (value instanceof Integer)
                return (Integer)value;
            else
                return Integer.parseInt(keys.get(key).toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of int values, null if key is absent
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Integer> getIntArray(String key)
    {
        return get(key, List.class);
    }

    /**
     * Returns the double value for key
     *
     * @param key the key
     * @return double value, null if key is absent
     */
    @Override
    public Double getDouble(String key) {
        Object value = keys.get(key);

        if (value != null)
        {
            // Non-Double values go through their string form, so Integer 3 becomes 3.0.
            if (value instanceof Double)
                return (Double)value;
            else
                return Double.parseDouble(keys.get(key).toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of double values, null if key is absent
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Double> getDoubleArray(String key)
    {
        return get(key, List.class);
    }

    /**
     * Returns the string value for key
     *
     * @param key the key
     * @return string value, null if key is absent
     */
    @Override
    public String getString(String key) {
        Object value = keys.get(key);

        if (value != null)
        {
            return value.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the array by key
     * @param key the key
     * @return Array of String values, null if key is absent
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public List<String> getStringArray(String key)
    {
        return get(key, List.class);
    }

    /**
     * Return the keys as unmodifiable map
     *
     * @return keys, can be traversed but not modified
     */
    @Override
    public Map<String, Object> getKeys()
    {
        // This is a read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(keys);
    }

    @Override
    public BucketMetadata getMetadata() {
        return metadata;
    }

    /**
     * Return the version of this bucket
     *
     * @return version
     */
    @Override
    @JsonIgnore
    public int getVersion() {
        // Throws NullPointerException if metadata is null, because the constructor accepts it
        // unchecked.
        return metadata.getVersion();
    }

    /**
     * Return the name of this bucket
     *
     * @return name
     */
    @Override
    @JsonIgnore
    public String getName() {
        return metadata.getName();
    }

    /**
     * Return the bucket as json, encoded once and then reused
     *
     * @return bucket in JSON format
     * @throws IOException encoding exceptions
     */
    @JsonIgnore
    public String getBucketJSON() throws IOException {
        // The value is encoded once and then reused, so it reflects the keys as they were at the
        // first call.
        if (bucketJSON != null)
            return bucketJSON;

        bucketJSON = JSON.encode(this);

        return bucketJSON;
    }

    @Override
    public String toString() {
        return "Bucket{" + "metadata=" + metadata + ", keys=" + keys + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Bucket bucket = (Bucket) o;

        // Metadata equality compares only version and lastUpdated.
        if (!metadata.equals(bucket.metadata))
            return false;

        // Equal sizes, then each of the other bucket's keys present here with an equal value, so
        // neither bucket holds a key the other lacks. ConcurrentHashMap holds no null values, so
        // get after containsKey is non-null.
        if (keys.size() != bucket.keys.size())
            return false;

        for (String key: bucket.keys.keySet())
        {
            if (!keys.containsKey(key))
                return false;

            if (!keys.get(key).equals(bucket.keys.get(key)))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = metadata.hashCode();
        result = 31 * result + keys.hashCode();
        return result;
    }

    /**
     * Ensures bucket name matches regular expression
     *
     * @param name bucket name
     */
    public static void validateName(String name)
    {
        // Blank or whitespace-only names are rejected before the regex check.
        if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException("Empty bucket name");
        }
        else
        {
            //name should match regex
            if (!name.matches(Constants.BUCKET_REGEX))
            {
                throw new IllegalArgumentException(
                        String.format("Invalid bucket name '%s', should match regex '%s'", name, Constants.BUCKET_REGEX));
            }
            else if (name.trim().length() > Constants.BUCKET_NAME_MAX_LENGTH)
            {
                throw new IllegalArgumentException(
                        String.format("Bucket name '%s' must be less than %s characters",
                                                        name, Constants.BUCKET_NAME_MAX_LENGTH)
                );
            }
        }
    }
}
