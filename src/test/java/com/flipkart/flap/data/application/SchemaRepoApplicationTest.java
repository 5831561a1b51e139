/*
 * Starts the whole application once for the class through DropwizardAppRule and drives it over
 * HTTP on its application and admin ports. Every test makes subjects named with System.nanoTime,
 * so tests share one database without clashing and need no cleanup or fixed order. The rotation
 * file path is overridden to a file unique to this run. Helpers wrap resource paths under
 * /schema-repo: get checks the status and returns the body, getJson asks for JSON only, and
 * register and registerId send raw schema text.
 */
package com.flipkart.flap.data.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;
import com.flipkart.flap.data.common.AvroUtil;
import com.flipkart.flap.data.configuration.SchemaRepoConfiguration;
import com.flipkart.flap.data.representations.HealthCheckResponse;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.management.ObjectName;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Runs the application on the MariaDB of scripts/start-db.sh; each test makes subjects of its own.
 */
public class SchemaRepoApplicationTest {
    /**
     * V1 has only id; V2 adds email with a default, so each can read the other's data.
     */
    private static final String V1 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}";
    private static final String V2 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
            + "{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}]}";
    // age has no default: backward incompatible with V1 and V2
    private static final String V3 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
            + "{\"name\":\"age\",\"type\":\"int\"}]}";
    /**
     * The nanoTime suffix keeps runs apart in the shared temporary directory.
     */
    private static final File ROTATION_FILE = new File(System.getProperty("java.io.tmpdir"),
            "schema-repo-test-" + System.nanoTime() + ".oor");

    /**
     * The override points the rotation check at ROTATION_FILE instead of the path in
     * test-config.yml.
     */
    @ClassRule
    public static final DropwizardAppRule<SchemaRepoConfiguration> RULE = new DropwizardAppRule<>(
            SchemaRepoApplication.class, ResourceHelpers.resourceFilePath("test-config.yml"),
            ConfigOverride.config("rotationBundleConfiguration.filePath", ROTATION_FILE.getPath()));

    static {
        // The file is removed when the JVM ends, even if a test leaves the instance out of
        // rotation.
        ROTATION_FILE.deleteOnExit();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resources live under /schema-repo on the application port; admin tasks and health checks use
     * the admin port without that prefix.
     */
    private static Invocation.Builder app(String path) {
        return RULE.client().target("http://localhost:" + RULE.getLocalPort() + "/schema-repo" + path).request();
    }

    private static Invocation.Builder admin(String path) {
        return RULE.client().target("http://localhost:" + RULE.getAdminPort() + path).request();
    }

    /**
     * A subject is created by a PUT with an empty form, answered with the subject's name, e.g.
     * test-123456789.
     */
    private static String createSubject() {
        String subject = "test-" + System.nanoTime();
        assertEquals(subject, app("/" + subject).put(Entity.form(new Form()), String.class));
        return subject;
    }

    private static Response register(String subject, String schema) {
        return app("/" + subject + "/register").put(Entity.text(schema));
    }

    /**
     * A successful registration answers with the schema's numeric id as plain text; any status but
     * 200 fails the test here.
     */
    private static int registerId(String subject, String schema) {
        Response response = register(subject, schema);
        assertEquals(200, response.getStatus());
        return Integer.parseInt(response.readEntity(String.class));
    }

    private static String get(String path, int status) {
        // Plain text is listed first, and the tests that compare raw schema text rely on getting
        // the text form back.
        Response response = app(path).accept(MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON).get();
        assertEquals(status, response.getStatus());
        return response.readEntity(String.class);
    }

    private static String getJson(String path) {
        return app(path).header("Accept", MediaType.APPLICATION_JSON).get(String.class);
    }

    /**
     * The limit -1 keeps trailing empty pieces, so the piece count minus one counts every
     * occurrence, even one at the end: "a,b," split on "," gives three pieces, so 2. Pattern.quote
     * makes quotes and colons in part literal.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void listsSubjectsAsTextAndJson() {
        String first = createSubject();
        String second = createSubject();
        String text = get("", 200);
        // The text listing puts one name per line, each followed by a newline.
        assertTrue(text.contains(first + "\n") && text.contains(second + "\n"));
        assertTrue(getJson("").contains("\"name\":\"" + second + "\""));
    }

    @Test
    public void createsASubjectOnceAndChecksIt() {
        String subject = createSubject();
        // A second subject is made so the count below has to pick this name out among others.
        createSubject();
        // A PUT on an existing subject answers with its name again instead of failing, and the
        // count shows no second row was made.
        assertEquals(subject, app("/" + subject).put(Entity.form(new Form()), String.class));
        assertEquals(1, count(getJson(""), "\"name\":\"" + subject + "\""));
        get("/" + subject, 200);
        get("/no-such-subject-" + System.nanoTime(), 404);
    }

    @Test
    public void registersCompatibleSchemasOnceAndRefusesOthers() {
        String subject = createSubject();
        // Unparseable text is refused with 403 both before any schema exists and after.
        assertEquals(403, register(subject, "not a schema").getStatus());
        int first = registerId(subject, V1);
        // Registering the same text again returns the first id instead of a new one.
        assertEquals(first, registerId(subject, V1));
        int second = registerId(subject, V2);
        assertNotEquals(first, second);
        // V3 fails the default BACKWARD check against the latest, which is V2 here.
        assertEquals(403, register(subject, V3).getStatus());
        assertEquals(403, register(subject, "not a schema").getStatus());
        assertEquals(V2, get("/" + subject + "/latest", 200));
        // After two registrations exactly one record of the subject carries the latest mark.
        assertEquals(1, count(getJson("/" + subject + "/all"), "\"latest\":true"));
    }

    @Test
    public void registrationFollowsTheSubjectsOwnLevel() throws Exception {
        String subject = createSubject();
        // The level is written by SQL into schema_subjects, the column SchemaSubjectMapper reads
        // it from, using the test configuration's database settings.
        DataSourceFactory db = RULE.getConfiguration().getDataSchemaDB();
        try (Connection connection = DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword());
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE schema_subjects SET compatibility_level = ? WHERE name = ?")) {
            statement.setString(1, "FORWARD");
            statement.setString(2, subject);
            statement.executeUpdate();
        }
        // V1 becomes the latest, so V3 is checked against it under FORWARD.
        registerId(subject, V1);
        // forward compatible, though the configured default BACKWARD would refuse it
        registerId(subject, V3);
    }

    @Test
    public void listsAllSchemasOfASubject() {
        String subject = createSubject();
        registerId(subject, V1);
        registerId(subject, V2);
        String all = get("/" + subject + "/all", 200);
        // The text form ends each schema with a blank line, so each is followed by two newlines.
        assertTrue(all.contains(V1 + "\n\n") && all.contains(V2 + "\n\n"));
        // The JSON form has one schema property per record: two registrations give two.
        assertEquals(2, count(getJson("/" + subject + "/all"), "\"schema\""));
    }

    @Test
    public void latestIsMissingForASubjectWithoutSchemas() {
        get("/" + createSubject() + "/latest", 404);
    }

    @Test
    public void findsSchemasByIdWithinTheirSubject() {
        String subject = createSubject();
        String other = createSubject();
        int id = registerId(subject, V1);
        registerId(other, V2);
        // An id is found only within the subject it was registered under; the other subject
        // answers 404 although the id exists.
        assertEquals(V1, get("/" + subject + "/id/" + id, 200));
        get("/" + other + "/id/" + id, 404);
    }

    @Test
    public void findsSchemasById() {
        int id = registerId(createSubject(), V2);
        // Without a subject the id is looked up across all subjects, and the JSON form carries the
        // id as a number.
        assertEquals(V2, get("/id/" + id, 200));
        assertTrue(getJson("/id/" + id).contains("\"id\":" + id));
        get("/id/" + Integer.MAX_VALUE, 404);
    }

    @Test
    public void findsSchemasByFingerprintWithinTheirSubject() {
        String subject = createSubject();
        registerId(subject, V1);
        // The fingerprint is taken over the exact schema text, as registered, so a change in
        // whitespace alone would give another number and no match.
        Long fingerprint = AvroUtil.getSchemaFingerprint(V1);
        assertEquals(V1, get("/" + subject + "/schema-fingerprint/" + fingerprint, 200));
        get("/" + createSubject() + "/schema-fingerprint/" + fingerprint, 404);
    }

    @Test
    public void marksAnOlderSchemaAsTheOnlyLatest() {
        String subject = createSubject();
        int first = registerId(subject, V1);
        registerId(subject, V2);
        // A PUT with an empty body marks an older record as latest; afterwards /latest returns it
        // and no other record keeps the mark.
        assertEquals(200, app("/" + subject + "/id/" + first + "/latest").put(Entity.text("")).getStatus());
        assertEquals(V1, get("/" + subject + "/latest", 200));
        assertEquals(1, count(getJson("/" + subject + "/all"), "\"latest\":true"));
    }

    @Test
    public void checksASchemaAgainstTheLatestUnderFull() {
        String subject = createSubject();
        registerId(subject, V1);
        String path = "/" + subject + "/check-compatibility-latest";
        // Answers are JSON objects holding one compatible flag; invalid text gets 400 with an
        // ErrorResponse body.
        assertEquals("{\"compatible\":true}", app(path).post(Entity.text(V2), String.class));
        assertEquals("{\"compatible\":false}", app(path).post(Entity.text(V3), String.class));
        Response invalid = app(path).post(Entity.text("not a schema"));
        assertEquals(400, invalid.getStatus());
        assertEquals("{\"message\":\"Not a valid schema\"}", invalid.readEntity(String.class));
    }

    /**
     * compatibility is sent only when given, so null exercises the level the resource falls back
     * to.
     */
    private static Response checkBoth(String existing, String toValidate, String compatibility) {
        Form form = new Form().param("existingSchema", existing).param("toValidateSchema", toValidate);
        if (compatibility != null) {
            form.param("compatibility", compatibility);
        }
        return app("/check-compatibility-both").post(Entity.form(form));
    }

    @Test
    public void checksTwoSchemasAtTheGivenLevel() {
        assertEquals("{\"compatible\":true}", checkBoth(V1, V3, "FORWARD").readEntity(String.class));
        assertEquals("{\"compatible\":false}", checkBoth(V1, V3, "BACKWARD").readEntity(String.class));
        // Without a level the V3 pair is refused, although FORWARD accepts it.
        assertEquals("{\"compatible\":false}", checkBoth(V1, V3, null).readEntity(String.class));
        assertEquals("{\"compatible\":true}", checkBoth(V1, V2, null).readEntity(String.class));
        // Each side is validated on its own, and the message names which one failed.
        Response existing = checkBoth("x", V2, "FULL");
        assertEquals(400, existing.getStatus());
        assertTrue(existing.readEntity(String.class).contains("Existing Schema is not a valid schema"));
        assertTrue(checkBoth(V1, "y", "FULL").readEntity(String.class).contains("ToValidate Schema is not a valid schema"));
        // Empty text is treated like any other invalid schema, with the same 400 and message.
        Response empty = checkBoth(V1, "", "FULL");
        assertEquals("400 {\"message\":\"ToValidate Schema is not a valid schema\"}",
                empty.getStatus() + " " + empty.readEntity(String.class));
    }

    /**
     * /elb-healthcheck lies on the application port outside /schema-repo, and its body maps onto
     * HealthCheckResponse.
     */
    private static HealthCheckResponse elbHealth(int status) {
        Response response = RULE.client().target("http://localhost:" + RULE.getLocalPort() + "/elb-healthcheck")
                .request().get();
        assertEquals(status, response.getStatus());
        return response.readEntity(HealthCheckResponse.class);
    }

    @Test
    public void elbHealthCheckCountsServedRequests() {
        long before = elbHealth(200).getRequests();
        get("", 200);
        get("", 200);
        HealthCheckResponse after = elbHealth(200);
        // At least three more: the two listings plus a health request; requests from elsewhere can
        // only raise the count. Capacity must be above 0 and at most 100.
        assertTrue(after.getRequests() >= before + 3);
        assertTrue(after.getCapacity() > 0 && after.getCapacity() <= 100);
    }

    @Test
    public void adminTasksMoveTheInstanceOutOfAndBackIntoRotation() {
        // The oor task moves the instance out; the ELB check then answers 404 and the admin health
        // check reports rotation unhealthy with status 500.
        assertEquals("Moved Out of Rotation", admin("/tasks/oor").post(Entity.text(""), String.class));
        elbHealth(404);
        Response health = admin("/healthcheck").get();
        assertEquals(500, health.getStatus());
        assertTrue(health.readEntity(String.class).contains("\"rotation\":{\"healthy\":false"));
        // bir brings it back and both checks turn healthy; without this step the ELB checks of
        // later tests would get 404.
        assertEquals("Moved Back in rotation", admin("/tasks/bir").post(Entity.text(""), String.class));
        elbHealth(200);
        assertTrue(admin("/healthcheck").get(String.class).contains("\"rotation\":{\"healthy\":true"));
    }

    @Test
    public void aStoppedServiceRestartsOutOfRotation() throws Exception {
        RotationBundleConfiguration configuration = new RotationBundleConfiguration();
        configuration.setFilePath(new File(folder.getRoot(), "oor").getPath());
        // A managed service built on its own configuration, apart from RULE, leaves the rotation
        // file behind when stopped, so a restart begins out of rotation.
        SchemaRepoManagedService service = new SchemaRepoManagedService(configuration);
        service.start();
        service.stop();
        assertTrue(new File(configuration.getFilePath()).exists());
    }

    @Test
    public void requestsAreLoggedAndStatementsTimedOverJmx() throws Exception {
        // A logback appender drops events until started; it is detached in finally so later
        // requests are not collected.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        Logger logger = (Logger) LoggerFactory.getLogger(CustomLoggerFilter.class);
        logger.addAppender(appender);
        try {
            String subject = createSubject();
            register(subject, V1);
        } finally {
            logger.detachAppender(appender);
        }
        // The request line ends with the body because the filter appends it last, which shows
        // bodies are logged in this configuration.
        assertTrue(appender.list.stream().anyMatch(event -> event.getFormattedMessage().contains("PUT /schema-repo/")
                && event.getFormattedMessage().endsWith(V1)));
        assertTrue(appender.list.stream().anyMatch(event -> event.getFormattedMessage().endsWith("/register 200")));
        // The DAO's insertSchema statement is timed as a metric and reported over JMX under this
        // name.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                new ObjectName("metrics:name=com.flipkart.flap.data.dao.SchemaRecordDao.insertSchema")));
    }
}
