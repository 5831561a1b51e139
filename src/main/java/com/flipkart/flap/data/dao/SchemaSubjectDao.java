/*
 * Lists, looks up and creates subjects in schema_subjects, mapping rows with SchemaSubjectMapper.
 */
package com.flipkart.flap.data.dao;

import com.flipkart.flap.data.representations.SchemaSubject;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(SchemaSubject.SchemaSubjectMapper.class)
public interface SchemaSubjectDao {
    String TABLE_NAME = "schema_subjects";

    @SqlQuery("SELECT * from " + TABLE_NAME)
    List<SchemaSubject> getAllSubjects();

    /**
     * Returns null when no subject has that name.
     */
    @SqlQuery("SELECT * from " + TABLE_NAME + " WHERE name = :subjectName")
    SchemaSubject getSubjectByName(@Bind("subjectName") String subjectName);

    /**
     * A name that hits a unique key is rewritten in place instead of failing. The Integer is the
     * affected row count, not the subject id, since no generated keys are requested.
     */
    @SqlUpdate("INSERT INTO " + TABLE_NAME + " (name) VALUES (:subjectName) ON DUPLICATE KEY UPDATE name = :subjectName")
    Integer createSubject(@Bind("subjectName") String subjectName);
}
