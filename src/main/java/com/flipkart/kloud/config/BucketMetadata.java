/*
 * Holds a bucket's name, version, and created and lastUpdated timestamps; Jackson builds it from
 * JSON through the annotated constructor, and Bucket reads its version and name from it and uses
 * its equals in its own.
 */
package com.flipkart.kloud.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains metadata about a bucket like name, version and last updated timestamp
 *
 */
public class BucketMetadata
{
    private String name;
    private int version;
    private long lastUpdated;
    private long created;

    @JsonCreator
    public BucketMetadata(@JsonProperty("name") String name, @JsonProperty("version") int version,
                          @JsonProperty("created") long created, @JsonProperty("lastUpdated") long lastUpdated)
    {
        this.name = name;
        this.version = version;
        this.created = created;
        this.lastUpdated = lastUpdated;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getCreated() {
        return created;
    }

    /**
     * Leaves out created, so two instances differing only in creation time print alike.
     */
    @Override
    public String toString() {
        return "BucketMetadata{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", lastUpdated=" + lastUpdated +
                '}';
    }

    /**
     * Compares only version and lastUpdated and ignores name and created, so metadata from two
     * differently named buckets with the same version and update time is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BucketMetadata metaData = (BucketMetadata) o;

        if (lastUpdated != metaData.lastUpdated)
            return false;
        if (version != metaData.version)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = version;
        // Folds the long's high 32 bits into its low ones before mixing, and hashes only the two
        // fields equals compares, so equal instances hash alike.
        result = 31 * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
        return result;
    }
}
