/*
 * Health check that can change its own outcome. Implementations switch between in and out of
 * rotation and return a readable message for the admin tasks.
 */
package com.flipkart.flap.commons.dropwizard.rotation.healthchecks;

import com.codahale.metrics.health.HealthCheck;
import com.flipkart.flap.commons.dropwizard.rotation.exceptions.RotationActionException;

public abstract class RotationHealthCheck extends HealthCheck {

    public abstract String moveOutOfRotation() throws RotationActionException;

    public abstract String moveBackInRotation() throws RotationActionException;
}
