/*
 * Renders schema subjects and records as JSON by passing each call straight to an injected
 * JsonUtil, and reports the JSON media type alongside.
 */
package com.flipkart.flap.data.common;

import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;
import com.google.inject.Inject;

public class JsonRenderer implements Renderer {
    private JsonUtil jsonUtil;

    /**
     * Guice supplies the JsonUtil; all three render methods depend on it, so it must be set before
     * any call.
     */
    @Inject
    public JsonRenderer(JsonUtil jsonUtil) {
        this.jsonUtil = jsonUtil;
    }

    public String getMediaType() {
        return "application/json";
    }

    public String renderSubjects(Iterable<SchemaSubject> subjects) {
        return jsonUtil.subjectsToJson(subjects);
    }

    public String renderSchemas(Iterable<SchemaRecord> schemaRecords) {
        return jsonUtil.schemasToJson(schemaRecords);
    }

    public String renderSchemaRecord(SchemaRecord schemaRecord) {
        return jsonUtil.schemaToJson(schemaRecord);
    }
}
