/*
 * Rotation settings bound from configuration, with accessors generated by Lombok's Data; isValid
 * fails only when persistent mode is on without a file path.
 */
package com.flipkart.flap.commons.dropwizard.rotation.config;

import lombok.Data;

@Data
public class RotationBundleConfiguration {

    public boolean persistent = false;
    public String filePath;
    public boolean startInRotation = false;

    public boolean isValid() {
        boolean validity = true;

        if (persistent && null == filePath) {
            validity = false;
        }
        return validity;
    }
}
