/*
 * Turns subjects and schema records into JSON through Gson's reflection, so the property names are
 * the classes' field names.
 */
package com.flipkart.flap.data.common;

import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;
import com.google.gson.Gson;

public class GsonUtil implements JsonUtil {
    /**
     * Gson instances are thread-safe, so one serves every call.
     */
    private final Gson gson = new Gson();

    public String subjectsToJson(Iterable<SchemaSubject> subjects) {
        return gson.toJson(subjects);
    }

    public String schemasToJson(Iterable<SchemaRecord> schemaRecords) {
        return gson.toJson(schemaRecords);
    }

    public String schemaToJson(SchemaRecord schemaRecord) {
        return gson.toJson(schemaRecord);
    }
}
