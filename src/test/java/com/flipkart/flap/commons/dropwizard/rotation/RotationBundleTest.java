/*
 * Exercises the rotation health checks and the rotation bundle without a running application. The
 * file-backed check treats the presence of its file as out of rotation; the in-memory check starts
 * from the flag it is given. Both answer with an "Already" message when asked to move into the
 * state they are in, and the exact texts differ in capitals between the two. The bundle tests
 * check that a persistent configuration without a file path is refused and that a non-persistent
 * one registers a check named rotation.
 */
package com.flipkart.flap.commons.dropwizard.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.FileBackedRotationHealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.InMemoryRotationHealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.RotationHealthCheck;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.jersey.validation.Validators;
import io.dropwizard.setup.Environment;

import java.io.File;

import javax.validation.ValidationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RotationBundleTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so one test's file cannot leak
     * into another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileBackedCheckIsOutOfRotationWhileTheFileExists() throws Exception {
        // The file is not created here; its absence means in rotation, so the first execute is
        // healthy.
        File file = new File(folder.getRoot(), "oor");
        RotationHealthCheck check = new FileBackedRotationHealthCheck(file.getPath());
        assertTrue(check.execute().isHealthy());
        assertEquals("Moved Out of Rotation", check.moveOutOfRotation());
        assertTrue(file.exists());
        assertEquals("Already Out of Rotation", check.moveOutOfRotation());
        HealthCheck.Result result = check.execute();
        assertFalse(result.isHealthy());
        // Only the prefix is asserted; the text after it is not checked.
        assertTrue(result.getMessage().startsWith("Out of rotation since"));
        assertEquals("Moved Back in rotation", check.moveBackInRotation());
        assertFalse(file.exists());
        assertEquals("Already in rotation", check.moveBackInRotation());
        assertTrue(check.execute().isHealthy());
    }

    @Test
    public void inMemoryCheckStartsFromItsFlag() {
        // With false the check starts out of rotation, so the first moveOutOfRotation only reports
        // that it already is.
        RotationHealthCheck check = new InMemoryRotationHealthCheck(false);
        assertEquals("Has been put out of rotation", check.execute().getMessage());
        assertEquals("Already out of rotation", check.moveOutOfRotation());
        assertEquals("Moved back in rotation", check.moveBackInRotation());
        assertEquals("Already in rotation", check.moveBackInRotation());
        assertTrue(check.execute().isHealthy());
        assertEquals("Moved out of rotation", check.moveOutOfRotation());
        assertFalse(check.execute().isHealthy());
    }

    @Test(expected = ValidationException.class)
    public void persistentConfigurationWithoutFilePathIsRefused() throws Exception {
        RotationBundleConfiguration configuration = new RotationBundleConfiguration();
        configuration.setPersistent(true);
        // The environment is null, so the ValidationException has to come before the bundle
        // touches it; otherwise a NullPointerException would be thrown instead.
        new RotationBundle().run(() -> configuration, null);
    }

    @Test
    public void nonPersistentConfigurationRegistersTheInMemoryCheck() throws Exception {
        RotationBundleConfiguration configuration = new RotationBundleConfiguration();
        configuration.setStartInRotation(true);
        // A real Environment is built so the health-check registry exists and the check can be run
        // by name.
        Environment environment = new Environment("test", Jackson.newObjectMapper(), Validators.newValidator(),
                new MetricRegistry(), getClass().getClassLoader());
        new RotationBundle().run(() -> configuration, environment);
        // rotation is the name the bundle registers its check under.
        assertTrue(environment.healthChecks().runHealthCheck("rotation").isHealthy());
    }
}
