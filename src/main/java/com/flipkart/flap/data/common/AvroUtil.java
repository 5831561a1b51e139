package com.flipkart.flap.data.common;

import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.SchemaNormalization;

public class AvroUtil {

    /**
     * 64-bit fingerprint of the schema text as given; the text is not parsed.
     */
    public static Long getSchemaFingerprint(String schema) {
        // The bytes are hashed as they stand. Extra whitespace or reordered keys give another
        // fingerprint for the same schema. A null schema throws NullPointerException.
        return SchemaNormalization.fingerprint64(schema.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the parsed schema, null when the text is missing or not a valid Avro schema.
     */
    public static Schema parseSchema(String schema) {
        if (schema == null) {
            return null;
        }
        // Uses a new Parser each call, because a Parser remembers the names it has defined and
        // would refuse a second record named User.
        try {
            return new Schema.Parser().parse(schema);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
