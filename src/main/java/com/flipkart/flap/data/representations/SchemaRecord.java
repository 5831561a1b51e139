/*
 * Represents one stored schema version for a subject, with Lombok generating accessors, equals,
 * hashCode and toString. The nested mapper turns a schema_records row into an instance for the
 * DAO, and the getters feed @BindBean on insert.
 */
package com.flipkart.flap.data.representations;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

@Data
@NoArgsConstructor
public class SchemaRecord {
    private Integer id;
    private Long schemaFingerprint;
    private Integer subjectId;
    /**
     * Stored in the record column, not in a column named schema.
     */
    private String schema;
    private Boolean latest;

    @ConstructorProperties({"id", "schemaFingerprint", "subjectId", "schema", "latest"})
    public SchemaRecord(Integer id, Long schemaFingerprint, Integer subjectId, String schema, Boolean latest) {
        this.id = id;
        this.schemaFingerprint = schemaFingerprint;
        this.subjectId = subjectId;
        this.schema = schema;
        this.latest = latest;
    }

    public static class SchemaRecordMapper implements ResultSetMapper<SchemaRecord> {

        @Override
        public SchemaRecord map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
            return new SchemaRecord(resultSet.getInt("id"),
                                    resultSet.getLong("schema_fingerprint"),
                                    resultSet.getInt("subject_id"),
                                    resultSet.getString("record"),
                                    resultSet.getBoolean("latest"));
        }
    }
}
