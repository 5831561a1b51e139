package com.flipkart.flap.data.common;

import java.util.Collections;

import org.apache.avro.Schema;
import org.apache.avro.SchemaValidationException;
import org.apache.avro.SchemaValidator;
import org.apache.avro.SchemaValidatorBuilder;

/**
 * Checks a new schema against the latest one with Avro's own read rules: backward means the new
 * schema can read data written with the latest, forward means the latest can read data written
 * with the new one, full means both.
 */
public class AvroCompatibilityChecker {
    /**
     * validateLatest checks only the first schema of the list it gets; isCompatible always passes
     * a list of one.
     */
    public static final AvroCompatibilityChecker BACKWARD_CHECKER = new AvroCompatibilityChecker(
            new SchemaValidatorBuilder().canReadStrategy().validateLatest());
    public static final AvroCompatibilityChecker FORWARD_CHECKER = new AvroCompatibilityChecker(
            new SchemaValidatorBuilder().canBeReadStrategy().validateLatest());
    public static final AvroCompatibilityChecker FULL_CHECKER = new AvroCompatibilityChecker(
            new SchemaValidatorBuilder().mutualReadStrategy().validateLatest());

    private final SchemaValidator validator;

    /**
     * Private, so the three shared instances are the only ones; a level's checker is the same
     * object as the constant.
     */
    private AvroCompatibilityChecker(SchemaValidator validator) {
        this.validator = validator;
    }

    public boolean isCompatible(Schema newSchema, Schema latestSchema) {
        try {
            // Only an incompatibility turns into false; any other exception reaches the caller.
            validator.validate(newSchema, Collections.singletonList(latestSchema));
            return true;
        } catch (SchemaValidationException e) {
            return false;
        }
    }
}
