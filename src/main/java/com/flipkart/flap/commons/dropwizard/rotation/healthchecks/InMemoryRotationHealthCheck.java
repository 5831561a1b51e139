/*
 * Keeps rotation state in an AtomicBoolean, so it is lost on restart. The constructor sets the
 * starting state, the two move methods flip it, and check reports healthy only while the instance
 * is in rotation.
 */
package com.flipkart.flap.commons.dropwizard.rotation.healthchecks;

import java.util.concurrent.atomic.AtomicBoolean;

public class InMemoryRotationHealthCheck extends RotationHealthCheck {

    private AtomicBoolean inRotation;

    public InMemoryRotationHealthCheck(boolean inRotation) {
        this.inRotation = new AtomicBoolean(inRotation);
    }

    @Override
    public String moveOutOfRotation() {
        String message = "Already out of rotation";
        // compareAndSet makes the flip atomic: if two calls race, only one reports the move and
        // the other reports already out.
        if (inRotation.compareAndSet(true, false)) {
            message = "Moved out of rotation";
        }
        return message;
    }

    @Override
    public String moveBackInRotation() {
        String message = "Already in rotation";
        if (inRotation.compareAndSet(false, true)) {
            message = "Moved back in rotation";
        }
        return message;
    }

    @Override
    protected Result check() throws Exception {
        if (inRotation.get()) {
            return Result.healthy();
        }
        return Result.unhealthy("Has been put out of rotation");
    }
}
