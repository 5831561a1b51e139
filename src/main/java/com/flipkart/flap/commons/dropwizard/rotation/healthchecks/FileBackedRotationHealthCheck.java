/*
 * Keeps rotation state on disk: the instance is out of rotation exactly while the status file
 * exists, so the state survives restarts and can also be changed by hand. Moving out writes the
 * file and moving back deletes it. The health check reports unhealthy whenever the file is
 * present.
 */
package com.flipkart.flap.commons.dropwizard.rotation.healthchecks;

import com.flipkart.flap.commons.dropwizard.rotation.exceptions.RotationActionException;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

public class FileBackedRotationHealthCheck extends RotationHealthCheck {

    File rotationStatusFile;

    public FileBackedRotationHealthCheck(String filePath) {
        rotationStatusFile = new File(filePath);
    }

    @Override
    public String moveOutOfRotation() throws RotationActionException {
        String message = "Already Out of Rotation";
        // Writes only when the file is absent; an existing file keeps the already-out message and
        // is not rewritten.
        if (!rotationStatusFile.exists()) {
            try {
                Files.write("OOR", rotationStatusFile, Charset.defaultCharset());
                message = "Moved Out of Rotation";
            } catch (IOException e) {
                throw new RotationActionException("Couldn't move BIR", e);
            }
        }
        return message;
    }

    @Override
    public String moveBackInRotation() throws RotationActionException {
        String message = "Already in rotation";
        if (rotationStatusFile.exists()) {
            // A failed delete leaves the instance out of rotation and is reported through the
            // returned message, not through an exception.
            boolean status = rotationStatusFile.delete();
            if (status) {
                message = "Moved Back in rotation";
            } else {
                message = "Couldn't move back in rotation";
            }
        }
        return message;
    }

    @Override
    protected Result check() throws Exception {
        if (rotationStatusFile.exists()) {
            // The file's last-modified time stands for when the instance left rotation; the %tc
            // format renders it as a full date and time.
            return Result.unhealthy("Out of rotation since %tc.", new Date(rotationStatusFile.lastModified()));
        }
        return Result.healthy();
    }
}
