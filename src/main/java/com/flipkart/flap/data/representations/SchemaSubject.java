/*
 * A schema subject as a Lombok data class, plus the JDBI mapper that builds one from a result row.
 * Lombok adds getters, setters, equals, hashCode and toString, and a no-argument constructor
 * beside the full one.
 */
package com.flipkart.flap.data.representations;

import com.flipkart.flap.data.common.AvroCompatibilityLevel;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * A row of schema_subjects; a null compatibilityLevel means the configured default applies.
 */
@Data
@NoArgsConstructor
public class SchemaSubject {
    private Integer id;
    private String name;
    private AvroCompatibilityLevel compatibilityLevel;

    @ConstructorProperties({"id", "name", "compatibilityLevel"})
    public SchemaSubject(Integer id, String name, AvroCompatibilityLevel compatibilityLevel) {
        this.id = id;
        this.name = name;
        this.compatibilityLevel = compatibilityLevel;
    }

    public static class SchemaSubjectMapper implements ResultSetMapper<SchemaSubject> {

        @Override
        public SchemaSubject map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
            // compatibility_level is matched by exact name, so a SQL NULL and an unknown or
            // lower-case name both become null and leave the default in force; getInt turns a NULL
            // id into 0.
            return new SchemaSubject(resultSet.getInt("id"),
                                     resultSet.getString("name"),
                                     AvroCompatibilityLevel.forName(resultSet.getString("compatibility_level")));
        }
    }
}
