/*
 * Holds the service settings that Dropwizard binds from its configuration file: the schema
 * database connection, rotation settings, a concurrency limit and a default compatibility level.
 * The rotation settings are also exposed through the RotationBundleConfigurationProvider
 * interface.
 */
package com.flipkart.flap.data.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfigurationProvider;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

public class SchemaRepoConfiguration extends Configuration implements RotationBundleConfigurationProvider {

    public DataSourceFactory getDataSchemaDB() {
        return dataSchemaDB;
    }

    /**
     * Starts as a default factory, so an absent key still yields a factory instead of null.
     */
    @JsonProperty
    private DataSourceFactory dataSchemaDB = new DataSourceFactory();

    @Override
    public RotationBundleConfiguration getRotationBundleConfiguration() {
        return rotationBundleConfiguration;
    }

    /**
     * Also starts as a default instance when the key is absent.
     */
    @JsonProperty
    private RotationBundleConfiguration rotationBundleConfiguration = new RotationBundleConfiguration();

    public long getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(long maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    /**
     * Defaults to 0 when not configured.
     */
    @JsonProperty
    private long maxConcurrency;

    /**
     * Stays null when not configured.
     */
    @JsonProperty
    private String defaultCompatibilityLevel;

    public String getDefaultCompatibilityLevel() {
        return defaultCompatibilityLevel;
    }

    public void setDefaultCompatibilityLevel(String defaultCompatibilityLevel) {
        this.defaultCompatibilityLevel = defaultCompatibilityLevel;
    }

}
