/*
 * Dropwizard bundle that wires rotation control into an application. It reads the rotation
 * settings from the application's configuration and picks a file-backed or in-memory health check.
 * It then exposes that same check through two admin tasks, so running a task changes the state the
 * health check reports. Nothing happens at bootstrap; all wiring is done in run.
 */
package com.flipkart.flap.commons.dropwizard.rotation;

import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfigurationProvider;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.FileBackedRotationHealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.InMemoryRotationHealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.RotationHealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.tasks.BIRTask;
import com.flipkart.flap.commons.dropwizard.rotation.tasks.OORTask;

import io.dropwizard.ConfiguredBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import javax.validation.ValidationException;

public class RotationBundle implements ConfiguredBundle<RotationBundleConfigurationProvider> {

    @Override
    public void initialize(Bootstrap<?> bootstrap) {
    }

    @Override
    public void run(RotationBundleConfigurationProvider configurationProvider, Environment environment) throws Exception {
        RotationBundleConfiguration configuration = configurationProvider.getRotationBundleConfiguration();
        // Rejects a persistent setup with no file path before anything is registered, so no health
        // check or task is added for an invalid configuration.
        if (!configuration.isValid()) {
            throw new ValidationException("Invalid rotation bundle configuration");
        }
        RotationHealthCheck healthCheck = null;
        // Persistent mode keeps the state in a file, so it survives restarts; startInRotation is
        // read only in memory mode.
        if (configuration.isPersistent()) {
            healthCheck = new FileBackedRotationHealthCheck(configuration.getFilePath());
        } else {
            healthCheck = new InMemoryRotationHealthCheck(configuration.isStartInRotation());
        }
        BIRTask birTask = new BIRTask("bir", healthCheck);
        OORTask oorTask = new OORTask("oor", healthCheck);
        // One check instance is shared by the health check registry and both tasks; the tasks are
        // added as admin tasks named oor and bir.
        environment.healthChecks().register("rotation", healthCheck);
        environment.admin().addTask(oorTask);
        environment.admin().addTask(birTask);
    }
}
