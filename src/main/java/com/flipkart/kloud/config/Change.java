/*
 * Records one change to a bucket: its version, kind, author, message, timestamp, and before and
 * after maps of the keys it touched. The five-argument constructor starts both maps empty, and
 * updateKeys and deleteKey then fill them from a bucket's old and new key maps. Jackson rebuilds a
 * stored change through the seven-argument constructor, which keeps the maps exactly as given.
 */
package com.flipkart.kloud.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains details for a single change for a bucket
 *
 */
public class Change
{
    private int version;
    private TYPE type;
    private String author;
    private String msg;
    private long ts;
    private Map<String, Object> before;
    private Map<String, Object> after;

    public static enum TYPE
    {
        BUCKET_CREATE,
        BUCKET_DELETE,
        KEY_UPDATE,
        KEY_DELETE
    }

    /**
     * Public constructor to create a change
     */
    public Change(int version, TYPE type, String author, String msg, long ts)
    {
        // Fresh HashMaps give updateKeys and deleteKey mutable maps to write into.
        this(version, type, author, msg, ts, new HashMap<String, Object>(), new HashMap<String, Object>());
    }


    /**
     * Public constructor to create a change, used for json creation
     */
    @JsonCreator
    public Change(@JsonProperty("version") int version, @JsonProperty("type") TYPE type,
                  @JsonProperty("author") String author, @JsonProperty("msg") String msg,
                  @JsonProperty("ts") long ts, @JsonProperty("before") Map<String, Object> before,
                  @JsonProperty("after") Map<String, Object> after)
    {
        this.version = version;
        this.type = type;
        this.author = author;
        this.msg = msg;
        this.ts = ts;
        // Stored as given, so either map may be null here; equals and hashCode allow that, but
        // updateKeys and deleteKey need both maps non-null.
        this.before = before;
        this.after = after;
    }

    /**
     * Only keys present in newKeys are recorded. Each one gets its new value in after, and its old
     * value in before only if oldKeys held it. For example, old {a=1} and new {a=2, b=3} give
     * before {a=1} and after {a=2, b=3}, so a newly added key appears in after alone.
     */
    public void updateKeys(Map<String, Object> oldKeys, Map<String, Object> newKeys)
    {
        for (String key: newKeys.keySet())
        {
            if (oldKeys.containsKey(key))
            {
                before.put(key, oldKeys.get(key));
            }
            after.put(key, newKeys.get(key));
        }
    }

    /**
     * Keeps the old value in before when oldKeys has the key, and drops the key from after. A key
     * updated and then deleted within the same change therefore ends with no after entry.
     */
    public void deleteKey(Map<String, Object> oldKeys, String deleted)
    {
        if (oldKeys.containsKey(deleted))
        {
            before.put(deleted, oldKeys.get(deleted));
        }
        after.remove(deleted);
    }

    public int getVersion() {
        return version;
    }

    public TYPE getType() {
        return type;
    }

    public String getAuthor() {
        return author;
    }

    public long getTs() {
        return ts;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getBefore() {
        return before;
    }

    public Map<String, Object> getAfter() {
        return after;
    }

    /**
     * Version is not compared, and author and msg are dereferenced on this side, so both must be
     * non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Change change = (Change) o;

        if (ts != change.ts)
            return false;
        if (after != null ? !after.equals(change.after) : change.after != null)
            return false;
        if (!author.equals(change.author))
            return false;
        if (before != null ? !before.equals(change.before) : change.before != null)
            return false;
        if (!msg.equals(change.msg))
            return false;
        if (type != change.type)
            return false;

        return true;
    }

    /**
     * Hashes a subset of the fields that equals compares, and needs type, author and msg to be
     * non-null.
     */
    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + author.hashCode();
        result = 31 * result + msg.hashCode();
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        result = 31 * result + (before != null ? before.hashCode() : 0);
        result = 31 * result + (after != null ? after.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Change{" +
                "type=" + type +
                ", author='" + author + '\'' +
                ", msg='" + msg + '\'' +
                ", ts=" + ts +
                ", before=" + before +
                ", after=" + after +
                '}';
    }
}
