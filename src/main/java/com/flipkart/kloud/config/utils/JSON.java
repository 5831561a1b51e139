package com.flipkart.kloud.config.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Encodes and decodes the config service's JSON with one shared mapper; an unknown property fails
 * the decode.
 */
public class JSON {
    /**
     * Shared by all callers; it is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String encode(Object object) throws IOException {
        return MAPPER.writeValueAsString(object);
    }

    /**
     * Invalid JSON or a mismatched shape throws an IOException subclass.
     */
    public static <T> T decode(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}
