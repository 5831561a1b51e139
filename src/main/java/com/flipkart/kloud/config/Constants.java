/*
 * Gathers the naming patterns, size and message-length limits, and request header names shared by
 * client and server; Bucket.validateName checks names against BUCKET_REGEX and
 * BUCKET_NAME_MAX_LENGTH.
 */
package com.flipkart.kloud.config;

/**
 * Holds constants which are used across client and server
 */
public class Constants
{
    /**
     * Anchored at both ends, so the whole name must be letters, digits, dots, underscores or
     * hyphens, with at least one character.
     */
    public static final String KEY_REGEX = "^[a-zA-Z0-9._-]+$";
    public static final int KEY_NAME_MAX_LENGTH = 256;
    public static final int VALUE_MAX_SIZE = 4096;

    public static final String BUCKET_REGEX = "^[a-zA-Z0-9._-]+$";
    public static final int BUCKET_NAME_MAX_LENGTH = 256;
    /**
     * 225 values at the maximum size: 4096 * 225 = 921600.
     */
    public static final int BUCKET_MAX_SIZE = VALUE_MAX_SIZE * 225;
    public static final VERSION CURRENT_BUCKET_VERSION = VERSION.V1;

    public static final String BUCKET_VERSION_HEADER = "X-Config-Bucket-Version";

    public static final int MSG_LEN_MAX = 1000;
    public static final int MSG_LEN_MIN = 6;

    public static final String CLIENT_IPV4_HEADER = "X-Client-IPv4";
    public static final String CLIENT_HOST_HEADER = "X-Client-Hostname";

    public enum VERSION
    {
        V1
    }
}
