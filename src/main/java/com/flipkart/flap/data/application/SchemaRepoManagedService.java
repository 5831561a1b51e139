/*
 * Lifecycle hook that creates the rotation status file on shutdown, so a file-backed rotation
 * check reports out of rotation when the process comes back. start only clears a static flag. stop
 * creates the file if it is absent and start has run, and it logs failures instead of throwing
 * them.
 */
package com.flipkart.flap.data.application;

import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;

import io.dropwizard.lifecycle.Managed;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaRepoManagedService implements Managed {

    private RotationBundleConfiguration configuration;
    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaRepoManagedService.class);
    /**
     * Cleared by start, so only a service that has started leaves the rotation file on stop.
     */
    private static boolean initialStart = true;

    public SchemaRepoManagedService(RotationBundleConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void start() throws Exception {
        LOGGER.info("STARTING SERVICE");
        initialStart = false;
    }

    @Override
    public void stop() throws Exception {
        LOGGER.info("STOPPING SERVICE");
        try {
            // With no file path configured, new File throws a NullPointerException, which the
            // catch below logs.
            File rotationFile = new File(configuration.getFilePath());
            // The file is created empty; the file-backed check tests only whether it exists, so
            // its content does not matter.
            if(!rotationFile.exists() && !initialStart) {
                LOGGER.info("Creating Rotation File for OOR");
                boolean newFileAction = rotationFile.createNewFile();
                LOGGER.info("New File Action Status : " + newFileAction);
            }
        } catch(Exception e) {
            // Failures are logged rather than rethrown, so stop itself does not fail.
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("SERVICE STOPPED");
    }

}
