/*
 * Implemented by an application's configuration so RotationBundle can pull its rotation settings.
 */
package com.flipkart.flap.commons.dropwizard.rotation.config;

public interface RotationBundleConfigurationProvider {

    RotationBundleConfiguration getRotationBundleConfiguration();
}
