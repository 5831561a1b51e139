/*
 * Defines the output format contract: a media type plus string renderings of subjects, schema
 * lists and single schema records.
 */
package com.flipkart.flap.data.common;

import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;

public interface Renderer {

    String getMediaType();

    String renderSubjects(Iterable<SchemaSubject> subjects);

    String renderSchemas(Iterable<SchemaRecord> schemaRecords);

    String renderSchemaRecord(SchemaRecord schemaRecord);

}
