/*
 * Exposes a repository of Avro schemas grouped by subject under /schema-repo. Read endpoints look
 * up subjects or schema records through the two DAOs and hand the results to a plain-text or JSON
 * renderer chosen from the Accept header. Registration reuses an existing record when the
 * fingerprint matches; otherwise it checks the schema against the subject's latest schema and
 * inserts it as the new latest. insertSchema and setLatest each clear the subject's latest flags
 * and set one in a single transaction, which keeps one latest record per subject.
 */
package com.flipkart.flap.data.resources;

import com.codahale.metrics.annotation.Timed;
import com.flipkart.flap.data.common.AvroCompatibilityChecker;
import com.flipkart.flap.data.common.AvroCompatibilityLevel;
import com.flipkart.flap.data.common.AvroUtil;
import com.flipkart.flap.data.common.InvalidSchemaException;
import com.flipkart.flap.data.common.Renderer;
import com.flipkart.flap.data.dao.SchemaRecordDao;
import com.flipkart.flap.data.dao.SchemaSubjectDao;
import com.flipkart.flap.data.representations.ErrorResponse;
import com.flipkart.flap.data.representations.SchemaComparatorResponse;
import com.flipkart.flap.data.representations.SchemaRecord;
import com.flipkart.flap.data.representations.SchemaSubject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/schema-repo")
public class SchemaResource {
	private SchemaRecordDao schemaRecordDao;
	private SchemaSubjectDao schemaSubjectDao;
	private Renderer textRenderer;
	private Renderer jsonRenderer;
	/**
	 * Used for the compatibility check when a subject has no level of its own.
	 */
	private AvroCompatibilityLevel defaultCompatibilityLevel;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SchemaResource.class);

	@Inject
	public SchemaResource(final SchemaRecordDao schemaRecordDao,
			final SchemaSubjectDao schemaSubjectDao,
			@Named("PlainText") final Renderer textRenderer,
			@Named("Json") final Renderer jsonRenderer,
			final AvroCompatibilityLevel defaultCompatibilityLevel) {
		this.schemaRecordDao = schemaRecordDao;
		this.schemaSubjectDao = schemaSubjectDao;
		this.textRenderer = textRenderer;
		this.jsonRenderer = jsonRenderer;
		this.defaultCompatibilityLevel = defaultCompatibilityLevel;
	}

	@GET
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getAllSubjects(@HeaderParam(HttpHeaders.ACCEPT) final String mediaType) {
		// The Accept header picks the renderer, and any value other than exactly application/json
		// gives plain text.
		return Response.ok(
				getRenderer(mediaType).renderSubjects(
						schemaSubjectDao.getAllSubjects())).build();
	}

	@GET
	@Path("/{subject}/all")
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getSchemasBySubject(
			@HeaderParam(HttpHeaders.ACCEPT) final String mediaType,
			@PathParam("subject") final String subjectName) {
		return Response.ok(
				getRenderer(mediaType).renderSchemas(
						schemaRecordDao.getSchemaRecordsBySubjectName(subjectName)))
				.build();
	}

	@GET
	@Path("{subject}")
	@Timed
	public Response checkSubject(@PathParam("subject") final String subjectName) {
		final SchemaSubject schemaSubject = schemaSubjectDao
				.getSubjectByName(subjectName);
		final Response response;
		// Answers with an empty body, so only the status tells whether the subject exists.
		if (schemaSubject != null)
			response = Response.ok().build();
		else
			response = Response.status(Status.NOT_FOUND).build();
		return response;
	}

	@PUT
	@Path("/{subject}")
	@Timed
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public Response createSubject(@PathParam("subject") final String subjectName) {
		if (null == subjectName)
			return Response.status(Status.BAD_REQUEST).build();
		SchemaSubject schemaSubject = schemaSubjectDao
				.getSubjectByName(subjectName);
		// Creation is idempotent: an existing subject is left as it is, and the name is echoed
		// with 200 in both cases.
		if (null == schemaSubject) {
			schemaSubjectDao.createSubject(subjectName);
		}
		
		return Response.ok(subjectName).build();
	}
	
	@GET
	@Path("/{subject}/latest")
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getLatestSchemaBySubject(
			@HeaderParam(HttpHeaders.ACCEPT) final String mediaType,
			@PathParam("subject") final String subjectName) {
		final SchemaRecord latestRecord = schemaRecordDao
				.getLatestSchemaRecordBySubjectName(subjectName, Boolean.TRUE);
		final Response response;
		// A subject that does not exist and a subject with no latest record both yield 404.
		if (latestRecord != null) {
			response = Response.ok(
					getRenderer(mediaType).renderSchemaRecord(latestRecord))
					.build();
		} else {
			response = Response.status(Status.NOT_FOUND).build();
		}
		return response;
	}

	@GET
	@Path("/{subject}/id/{id}")
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getSchemaBySubjectAndId(
			@HeaderParam(HttpHeaders.ACCEPT) final String mediaType,
			@PathParam("subject") final String subjectName,
			@PathParam("id") final Integer schemaId) {
		// The DAO call takes the subject name as well as the id, so an id stored under a different
		// subject yields 404 here even though /id/{id} would find it.
		final SchemaRecord record = schemaRecordDao
				.getSchemaBySchemaIdAndValidateSubject(subjectName, schemaId);
		final Response response;
		if (record != null) {
			response = Response.ok(
					getRenderer(mediaType).renderSchemaRecord(record)).build();
		} else {
			response = Response.status(Status.NOT_FOUND).build();
		}
		return response;
	}

	@GET
	@Path("/id/{id}")
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getSchemaById(
			@HeaderParam(HttpHeaders.ACCEPT) final String mediaType,
			@PathParam("id") final Integer schemaId) {
		final SchemaRecord record = schemaRecordDao.getSchemaBySchemaId(schemaId);
		final Response response;
		if (record != null) {
			response = Response.ok(
					getRenderer(mediaType).renderSchemaRecord(record)).build();
		} else {
			response = Response.status(Status.NOT_FOUND).build();
		}
		return response;
	}

	@GET
	@Path("{subject}/schema-fingerprint/{schemaFingerprint}")
	@Timed
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getSchemaIdByFingerprint(
			@HeaderParam(HttpHeaders.ACCEPT) final String mediaType,
			@PathParam("subject") final String subjectName,
			@PathParam("schemaFingerprint") final Long schemaFingerprint) {
		// The fingerprint is looked up within the named subject, so the same schema can be stored
		// under different subjects.
		final SchemaRecord schemaRecord = schemaRecordDao.getSchemaByFingerprint(
				schemaFingerprint, subjectName);
		final Response response;
		if (schemaRecord != null) {
			response = Response.ok(
					getRenderer(mediaType).renderSchemaRecord(schemaRecord))
					.build();
		} else {
			response = Response.status(Status.NOT_FOUND).build();
		}
		return response;
	}
	
	@PUT
	@Path("/{subject}/register")
	@Timed
	@Consumes({MediaType.TEXT_PLAIN})
	public Response registerSchema(@PathParam("subject") final String subjectName, final String schema) {
		Integer schemaId;
		// The fingerprint is taken from the raw text before any parsing. When it already exists
		// under this subject, the stored id is returned without a compatibility check, so
		// registering the same text twice returns the same id both times.
		Long schemaFingerprint = AvroUtil.getSchemaFingerprint(schema);
		SchemaRecord record = schemaRecordDao.getSchemaByFingerprint(schemaFingerprint, subjectName);
		if (record != null) {
			schemaId = record.getId();
		} else {
			// The subject must already exist; an unknown one gets 404.
			SchemaSubject schemaSubject = schemaSubjectDao.getSubjectByName(subjectName);
			if (schemaSubject == null)
				return Response.status(Status.NOT_FOUND).build();
			//Compare against Subject Compatiblity else use default for check
			AvroCompatibilityLevel compatibility = schemaSubject.getCompatibilityLevel();
			boolean isCompatible = false;
			
			try {
				isCompatible = isCompatibleWithLatest(subjectName, schema, compatibility);
			} catch (final InvalidSchemaException e) {
				// Unparseable schema text is refused with 403 here, whereas the
				// check-compatibility endpoints answer 400 for the same input.
				return Response.status(Status.FORBIDDEN).build();
			}
			if (isCompatible) {
				Integer subjectId = schemaSubject.getId(); 
				// The built record is already flagged latest, and insertSchema clears the older
				// flags before inserting it.
				SchemaRecord schemaRecord = buildSchemaRecord(schema, schemaFingerprint, subjectId);
				schemaId = insertSchema(subjectId, schemaRecord);
			} else {
				LOGGER.error("New Schemas is not compatible with current for Subject: " + subjectName  + ", new schemas " + schema);
				return Response.status(Status.FORBIDDEN).build();
			}
		}
		// The body is the bare numeric id as text, whether it was reused or newly assigned.
		return Response.ok(schemaId.toString()).build();
	}

	@PUT
	@Path("/{subject}/id/{id}/latest")
	@Timed
	@Consumes({ MediaType.TEXT_PLAIN })
	public Response markSchemaLatest(@PathParam("subject") final String subjectName,
			@PathParam("id") final Integer schemaId) {
		// A missing subject or id is answered with 403, not 400.
		if (subjectName != null && schemaId != null) {
			// An unknown subject, or an id that is not one of its schemas, gets 404.
			if (schemaRecordDao.getSchemaBySchemaIdAndValidateSubject(subjectName, schemaId) == null)
				return Response.status(Status.NOT_FOUND).build();
			setLatest(schemaId, subjectName);
			return Response.ok().build();
		}
		return Response.status(Status.FORBIDDEN).build();
	}

	@POST
	@Path("/{subject}/check-compatibility-latest")
	@Timed
	@Consumes({ MediaType.TEXT_PLAIN })
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkBackwardCompatibilityBySubject(
			@PathParam("subject") final String subjectName, final String newSchema) {
		// Always checks at FULL, whatever level the subject itself has.
		AvroCompatibilityLevel compatibility = AvroCompatibilityLevel.FULL;
		boolean isCompatible;
		try {
			isCompatible = isCompatibleWithLatest(subjectName, newSchema,
					compatibility);
		} catch (final InvalidSchemaException e) {
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new ErrorResponse("Not a valid schema")).build();
		}
		return Response.ok()
				.entity(new SchemaComparatorResponse(isCompatible)).build();
	}
	
	@POST
	@Path("/check-compatibility-both")
	@Timed
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED})
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkCompatibilityBetweenTwo(@FormParam("existingSchema") final String existingSchemaString,
			@FormParam("toValidateSchema") final String toValidateSchemaString,  @FormParam("compatibility") final String compatibility) {
		final boolean isCompatible;
		// A null from parseSchema marks unparseable text. The existing schema is tested first, so
		// if both are invalid, the error names the existing one.
		final Schema existingSchema = AvroUtil.parseSchema(existingSchemaString);
		final Schema toValidateSchema = AvroUtil.parseSchema(toValidateSchemaString);
		if (existingSchema != null) {
			if (toValidateSchema != null) {
				// Matching is exact and case-sensitive: "backward", a null value or any other
				// string falls through to FULL.
				if(compatibility != null && compatibility.equals("FORWARD")) {
					// The schema under test is passed first and the existing one second, the same
					// order isCompatibleWithLatest uses.
					isCompatible = AvroCompatibilityChecker.FORWARD_CHECKER.isCompatible(toValidateSchema, existingSchema);
				} else if(compatibility != null && compatibility.equals("BACKWARD")) {
					isCompatible = AvroCompatibilityChecker.BACKWARD_CHECKER.isCompatible(toValidateSchema, existingSchema);
				} else {
					isCompatible = AvroCompatibilityChecker.FULL_CHECKER.isCompatible(toValidateSchema, existingSchema);
				}
			} else {
				return Response
						.status(Status.BAD_REQUEST)
						.entity(new ErrorResponse("ToValidate Schema is not a valid schema")).build();
			}
		} else  {
			return Response
					.status(Status.BAD_REQUEST)
					.entity(new ErrorResponse("Existing Schema is not a valid schema")).build();
		}
		return Response.ok()
				.entity(new SchemaComparatorResponse(isCompatible)).build();
	}

	/**
	 * Use plaintext renderer by default.
	 * 
	 * @param mediaType
	 * @return Renderer
	 */
	private Renderer getRenderer(String mediaType) {
		final Renderer renderer;
		// Compares the whole header: "application/json; charset=utf-8" or "application/json,
		// text/plain" does not match and gets the text renderer.
		if (MediaType.APPLICATION_JSON.equals(mediaType))
			renderer = jsonRenderer;
		else
			renderer = textRenderer;
		return renderer;
	}

	private void setLatest(final Integer schemaId, final String subjectName) {
		// markSchemaLatest has checked that the subject exists and holds the id.
		Integer subjectId = schemaSubjectDao.getSubjectByName(subjectName)
				.getId();
		setLatest(schemaId, subjectId);
	}

	/**
	 * Clearing every latest flag for the subject before setting the chosen one keeps exactly one
	 * latest record, as the id belongs to that subject; both updates share one transaction
	 * so readers never see zero or two latest rows.
	 */
	private void setLatest(final Integer schemaId, final Integer subjectId) {
		schemaRecordDao.begin();
		schemaRecordDao.updateLatestFlagBySubjectId(Boolean.FALSE, subjectId);
		schemaRecordDao.setLatest(schemaId, Boolean.TRUE);
		schemaRecordDao.commit();
	}
	
	/**
	 * Clears every latest flag of the subject and inserts a record that carries the flag, in one
	 * transaction, so the new record becomes the subject's only latest one. The returned id is
	 * whatever the DAO insert yields.
	 */
	private Integer insertSchema(Integer subjectId, SchemaRecord schemaRecord) {
		schemaRecordDao.begin();
		schemaRecordDao.updateLatestFlagBySubjectId(Boolean.FALSE, subjectId);
		Integer schemaId = schemaRecordDao.insertSchema(schemaRecord);
		schemaRecordDao.commit();	
		return schemaId;
	}

	private SchemaRecord buildSchemaRecord(final String schema,
			final Long schemaFingerprint, Integer subjectId) {
		// No id is set here; the record gets its id from the insert in insertSchema.
		final SchemaRecord schemaRecord = new SchemaRecord();
		schemaRecord.setLatest(Boolean.TRUE);
		schemaRecord.setSchema(schema);
		schemaRecord.setSchemaFingerprint(schemaFingerprint);
		schemaRecord.setSubjectId(subjectId);
		return schemaRecord;
	}

	private boolean isCompatibleWithLatest(String subjectName,
			final String newSchemaObj, final AvroCompatibilityLevel compatibility)
			throws InvalidSchemaException {
		final SchemaRecord latestRecord = schemaRecordDao
				.getLatestSchemaRecordBySubjectName(subjectName, Boolean.TRUE);
		// The new schema is validated first, so unparseable text is refused even as a subject's
		// first schema; a subject with no latest schema accepts any valid one.
		Schema newAvroSchema = AvroUtil.parseSchema(newSchemaObj);
		// The message concatenates the variable that was just found to be null.
		if (newAvroSchema == null) {
			throw new InvalidSchemaException("New schema " + newAvroSchema
					+ " is not a valid Avro schema");
		}
		if (latestRecord == null) {
			return true;
		}

		// A stored latest schema that fails to parse is passed to the checker as null.
		Schema latestAvroSchema = AvroUtil.parseSchema(latestRecord.getSchema());
		// An explicit level wins; only a null level uses the injected default.
		final AvroCompatibilityLevel compatibilityLevel = compatibility == null ? defaultCompatibilityLevel
				: compatibility;
		// The checker receives the new schema first and the stored latest schema second.
		return compatibilityLevel.compatibilityChecker.isCompatible(
				newAvroSchema, latestAvroSchema);
	}
}
