/*
 * Checks the three checkers on one base record and two ways of adding a field, plus the lookup of
 * levels by name. A field added with a default can be filled by either reader, so every level
 * accepts it; a field without a default passes only where no reader has to fill it. isCompatible
 * takes the new schema first and the latest second, so swapping them turns adding a field into
 * dropping it.
 */
package com.flipkart.flap.data.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.avro.Schema;
import org.junit.Test;

public class AvroCompatibilityCheckerTest {
    /**
     * parseSchema gives null rather than an exception for bad text, so a mistake in these texts
     * would surface in the tests, not when the class loads.
     */
    private static final Schema V1 = AvroUtil.parseSchema(
            "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}");
    private static final Schema WITH_DEFAULT = AvroUtil.parseSchema(
            "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
                    + "{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}]}");
    private static final Schema WITHOUT_DEFAULT = AvroUtil.parseSchema(
            "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
                    + "{\"name\":\"age\",\"type\":\"int\"}]}");

    @Test
    public void fieldAddedWithDefaultIsFullyCompatible() {
        assertTrue(AvroCompatibilityChecker.BACKWARD_CHECKER.isCompatible(WITH_DEFAULT, V1));
        assertTrue(AvroCompatibilityChecker.FORWARD_CHECKER.isCompatible(WITH_DEFAULT, V1));
        // FULL accepts it because both BACKWARD and FORWARD do.
        assertTrue(AvroCompatibilityChecker.FULL_CHECKER.isCompatible(WITH_DEFAULT, V1));
    }

    @Test
    public void fieldWithoutDefaultBreaksTheSideThatMustFillIt() {
        // the new reader has no value for age in old data
        assertFalse(AvroCompatibilityChecker.BACKWARD_CHECKER.isCompatible(WITHOUT_DEFAULT, V1));
        assertTrue(AvroCompatibilityChecker.FORWARD_CHECKER.isCompatible(WITHOUT_DEFAULT, V1));
        // FULL fails as soon as one direction fails.
        assertFalse(AvroCompatibilityChecker.FULL_CHECKER.isCompatible(WITHOUT_DEFAULT, V1));
        // dropping it: the latest reader has no value for age in new data
        assertTrue(AvroCompatibilityChecker.BACKWARD_CHECKER.isCompatible(V1, WITHOUT_DEFAULT));
        assertFalse(AvroCompatibilityChecker.FORWARD_CHECKER.isCompatible(V1, WITHOUT_DEFAULT));
    }

    @Test
    public void levelsAreFoundByExactName() {
        assertEquals(AvroCompatibilityLevel.FORWARD, AvroCompatibilityLevel.forName("FORWARD"));
        assertEquals(AvroCompatibilityChecker.FULL_CHECKER, AvroCompatibilityLevel.FULL.compatibilityChecker);
        // forName compares with equals, so the case has to match exactly.
        assertNull(AvroCompatibilityLevel.forName("forward"));
        assertNull(AvroCompatibilityLevel.forName(null));
    }
}
