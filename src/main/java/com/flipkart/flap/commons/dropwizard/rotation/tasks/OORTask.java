/*
 * Admin task that moves the shared health check out of rotation and writes the check's message as
 * the response; request parameters are ignored.
 */
package com.flipkart.flap.commons.dropwizard.rotation.tasks;

import com.flipkart.flap.commons.dropwizard.rotation.healthchecks.RotationHealthCheck;
import com.google.common.collect.ImmutableMultimap;

import io.dropwizard.servlets.tasks.Task;

import java.io.PrintWriter;

public class OORTask extends Task {

    RotationHealthCheck healthCheck;

    public OORTask(String name, RotationHealthCheck healthCheck) {
        super(name);
        this.healthCheck = healthCheck;
    }

    @Override
    public void execute(ImmutableMultimap<String, String> parameters, PrintWriter printWriter) throws Exception {
        // A RotationActionException from the file-backed check propagates out of execute rather
        // than being written to the response.
        printWriter.write(healthCheck.moveOutOfRotation());
    }
}
