/*
 * Reads and writes schema records through JDBI SQL objects and maps rows to SchemaRecord with the
 * registered mapper. Lookups by subject join schema_records to schema_subjects on subject_id, so
 * callers can filter by subject name. The latest flag marks a subject's current schema and is
 * changed by updateLatestFlagBySubjectId and setLatest. Extending Transactional lets callers group
 * these calls with insertSchema in one transaction.
 */
package com.flipkart.flap.data.dao;

import com.flipkart.flap.data.representations.SchemaRecord;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.Transactional;

@RegisterMapper(SchemaRecord.SchemaRecordMapper.class)
public interface SchemaRecordDao extends Transactional<SchemaRecordDao> {
    String TABLE_NAME = "schema_records";
    String SUBJECT_TABLE_NAME = "schema_subjects";
    String INSERT_QUERY = "(schema_fingerprint, subject_id, record, latest) VALUES (:schemaFingerprint, :subjectId, :schema, :latest) ON DUPLICATE KEY UPDATE latest = :latest";

    /**
     * Returns the record only when the id belongs to the named subject; otherwise JDBI yields
     * null.
     */
    @SqlQuery("SELECT record.* from " + TABLE_NAME
            + " record INNER JOIN "
            + SUBJECT_TABLE_NAME + " subject ON record.subject_id = subject.id "
            + "WHERE subject.name = :subjectName and record.id = :schemaId"
    )

    SchemaRecord getSchemaBySchemaIdAndValidateSubject(@Bind("subjectName") String subjectName, @Bind("schemaId") Integer schemaId);

    @SqlQuery("SELECT * from " + TABLE_NAME
            + " WHERE id = :schemaId"
    )
    SchemaRecord getSchemaBySchemaId(@Bind("schemaId") Integer schemaId);

    @SqlQuery("SELECT record.* from " + TABLE_NAME
            + " record INNER JOIN "
            + SUBJECT_TABLE_NAME + " subject ON record.subject_id = subject.id "
            + "WHERE subject.name = :subjectName and record.schema_fingerprint = :schemaFingerprint")
    SchemaRecord getSchemaByFingerprint(@Bind("schemaFingerprint") Long schemaFingerprint, @Bind("subjectName") String subjectName);

    /**
     * Returns every version stored for the subject, in no set order, since the query has no ORDER
     * BY.
     */
    @SqlQuery("SELECT record.* from " + TABLE_NAME
            + " record INNER JOIN "
            + SUBJECT_TABLE_NAME + " subject ON record.subject_id = subject.id "
            + "WHERE subject.name = :subjectName")
    List<SchemaRecord> getSchemaRecordsBySubjectName(@Bind("subjectName") String subjectName);

    /**
     * Pass true to fetch the subject's current schema.
     */
    @SqlQuery("SELECT record.* from " + TABLE_NAME
            + " record INNER JOIN "
            + SUBJECT_TABLE_NAME + " subject ON record.subject_id = subject.id "
            + "WHERE subject.name = :subjectName and record.latest = :latest")
    SchemaRecord getLatestSchemaRecordBySubjectName(@Bind("subjectName") String subjectName, @Bind("latest") Boolean latest);

    @SqlQuery("SELECT * from " + TABLE_NAME
            + " WHERE subject_id = :subjectId"
    )
    List<SchemaRecord> getSchemaRecordsBySubjectId(@Bind("subjectId") Integer subjectId);

    /**
     * Sets the flag on all of a subject's records at once, for example false to clear it before
     * marking one record with setLatest.
     */
    @SqlUpdate("UPDATE " + TABLE_NAME + " SET latest = :latest where subject_id = :subjectId")
    void updateLatestFlagBySubjectId(@Bind("latest") Boolean latest, @Bind("subjectId") Integer subjectId);

    @SqlUpdate("INSERT INTO " + TABLE_NAME + " " + INSERT_QUERY)
    @GetGeneratedKeys
    Integer insertSchema(@BindBean SchemaRecord schemaRecord);

    @SqlUpdate("UPDATE " + TABLE_NAME + " SET latest = :latest where id = :schemaId")
    void setLatest(@Bind("schemaId") Integer schemaId, @Bind("latest") Boolean latest);

}
