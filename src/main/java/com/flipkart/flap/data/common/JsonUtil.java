/*
 * Converts subjects, lists of schema records, or a single schema record into JSON strings for the
 * JSON renderer.
 */
package com.flipkart.flap.data.common;

import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;

public interface JsonUtil {
    String subjectsToJson(Iterable<SchemaSubject> subjects);

    String schemasToJson(Iterable<SchemaRecord> schemaRecords);

    String schemaToJson(SchemaRecord schemaRecord);
}
