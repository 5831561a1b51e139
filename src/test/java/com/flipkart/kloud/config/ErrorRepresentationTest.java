/*
 * Unit tests with no server: error JSON must decode to the matching ConfigServiceException
 * subclass, must not decode as a Bucket, and must be refused for an unknown type; a Change must
 * track key values before and after an update.
 */
package com.flipkart.kloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.flipkart.kloud.config.error.BadRequestException;
import com.flipkart.kloud.config.error.BucketDeletedException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.ForbiddenException;
import com.flipkart.kloud.config.error.InternalServerError;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.error.StaleServerException;
import com.flipkart.kloud.config.error.UnauthorizedException;
import com.flipkart.kloud.config.error.WatchTimeoutException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ErrorRepresentationTest {

    @Test
    public void eachErrorTypeBecomesItsException() throws Exception {
        // Listed in the declaration order of TYPE, so index i pairs each type with its exception
        // class; the size check fails if a type is added without a class.
        List<Class<?>> classes = Arrays.asList(WatchTimeoutException.class, BadRequestException.class,
                UnauthorizedException.class, ForbiddenException.class, NotFoundException.class,
                BucketDeletedException.class, StaleServerException.class, InternalServerError.class);
        ConfigServiceException.TYPE[] types = ConfigServiceException.TYPE.values();
        assertEquals(classes.size(), types.length);
        for (int i = 0; i < types.length; i++) {
            // The type field holds the constant's string form, as a service error body would.
            String body = "{\"message\":\"m\",\"type\":\"" + types[i] + "\"}";
            ConfigServiceException exception = JSON.decode(body, ErrorRepresentation.class).getException();
            assertEquals(classes.get(i), exception.getClass());
            assertEquals(types[i], exception.getType());
            assertEquals("m", exception.getMessage());
        }
    }

    @Test
    public void anErrorBodyIsNoBucketAndAnUnknownTypeIsRefused() {
        try {
            // An error body has no metadata or keys, and decoding it as a Bucket must fail with
            // IOException.
            JSON.decode("{\"message\":\"m\",\"type\":\"DELETED\"}", Bucket.class);
            fail("an error body decoded as a bucket");
        } catch (IOException expected) {
        }
        try {
            JSON.decode("{\"message\":\"m\",\"type\":\"TEAPOT\"}", ErrorRepresentation.class);
            fail("an unknown type decoded");
        } catch (IOException expected) {
        }
        // An exception that is not a ConfigServiceException maps to SERVER_ERROR.
        assertEquals(ConfigServiceException.TYPE.SERVER_ERROR,
                new ErrorRepresentation(new IllegalStateException("x")).getType());
    }

    @Test
    public void changeRecordsKeysBeforeAndAfter() {
        Map<String, Object> oldKeys = new HashMap<>();
        oldKeys.put("kept", 1);
        oldKeys.put("gone", 2);
        Map<String, Object> newKeys = new HashMap<>();
        newKeys.put("kept", 10);
        newKeys.put("added", 3);
        Change change = new Change(2, Change.TYPE.KEY_UPDATE, "me", "update", 0L);
        // updateKeys records kept 1→10, gone and added; deleteKey then runs for gone, which is in
        // the old keys, and for added, which is only in the new ones.
        change.updateKeys(oldKeys, newKeys);
        change.deleteKey(oldKeys, "gone");
        change.deleteKey(oldKeys, "added");
        // Copied after the deleteKey calls, so the expected before is oldKeys as those calls left
        // it.
        Map<String, Object> before = new HashMap<>(oldKeys);
        assertEquals(before, change.getBefore());
        // After holds only kept=10: the deleteKey calls removed added and gone.
        assertEquals(Collections.singletonMap("kept", 10), change.getAfter());
    }
}
