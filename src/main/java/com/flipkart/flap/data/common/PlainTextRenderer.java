/*
 * Renders subjects and schemas as plain text, with no escaping or structure beyond line breaks.
 */
package com.flipkart.flap.data.common;

import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;

public class PlainTextRenderer implements Renderer {

    public String getMediaType() {
        return "text/plain";
    }

    /**
     * Writes one subject name per line, each followed by a newline; an empty input gives an empty
     * string.
     */
    public String renderSubjects(Iterable<SchemaSubject> subjects) {
        StringBuilder builder = new StringBuilder();
        for (SchemaSubject subject : subjects) {
            builder.append(subject.getName()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Follows each schema with a blank line, so records "a" and "b" give "a\n\nb\n\n".
     */
    public String renderSchemas(Iterable<SchemaRecord> schemaRecords) {
        StringBuilder builder = new StringBuilder();

        for (SchemaRecord schemaRecord : schemaRecords) {
            builder.append(schemaRecord.getSchema()).append("\n\n");
        }

        return builder.toString();
    }

    /**
     * Returns the raw schema text unchanged, with no trailing newline.
     */
    public String renderSchemaRecord(SchemaRecord schemaRecord) {
        return schemaRecord.getSchema();
    }

}
