/*
 * Admin task that moves the shared health check back into rotation and writes the check's message
 * as the response; request parameters are ignored.
 */
package com.flipkart.flap.commons.dropwizard.rotation.tasks;

import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.RotationHealthCheck;
import com.google.common.collect.ImmutableMultimap;

import io.dropwizard.servlets.tasks.Task;

import java.io.PrintWriter;

import lombok.NonNull;

public class BIRTask extends Task {
    @NonNull
    RotationHealthCheck healthCheck;

    public BIRTask(String name, RotationHealthCheck healthCheck) {
        super(name);
        this.healthCheck = healthCheck;
    }

    @Override
    public void execute(ImmutableMultimap<String, String> parameters, PrintWriter printWriter) throws Exception {
        // For example, calling this while already in rotation writes Already in rotation and
        // changes nothing.
        printWriter.write(healthCheck.moveBackInRotation());
    }
}
