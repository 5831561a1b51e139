package com.flipkart.kloud.config.utils;

import com.codahale.metrics.MetricRegistry;

/**
 * Holds the one metric registry of the config client.
 */
public class Metrics {
    /**
     * Static, so every client in this class loader records into the same registry.
     */
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    public static MetricRegistry getRegistry() {
        return REGISTRY;
    }
}
