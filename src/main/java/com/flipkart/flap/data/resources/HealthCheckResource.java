/*
 * Serves the load-balancer health check at /elb-healthcheck, reporting the start time, the total
 * requests served and the remaining capacity as a percentage. The constructor fetches the request
 * timer and the active-request counter by name from the shared MetricRegistry, and each call reads
 * them. While the configured rotation file exists, the instance counts as out of rotation: the
 * answer becomes 404 with zero capacity, so a balancer can drain it.
 */
package com.flipkart.flap.data.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.annotation.Timed;
import com.flipkart.flap.commons.dropwizard.rotation.config.RotationBundleConfiguration;
import com.flipkart.flap.data.representations.HealthCheckResponse;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/elb-healthcheck")
public class HealthCheckResource {
    /**
     * Start-up timestamp of the application in epoch seconds, reported in the health check response.
     */
    private long appStartupTime;

    /**
     * Number of concurrent requests that maps to 100% remaining capacity in the percentage below.
     */
    private long maxConcurrency;

    private Timer requestsTimer;

    private Counter activeRequestsCounter;

    private Object syncObj = new Object();

    /**
     * MetricRegistry.timer and counter return whatever metric is registered under these names, or
     * register a new one, so the figures reported are those recorded under exactly these names.
     */
    private static String ACTIVE_REQUESTS_METRIC_NAME = "io.dropwizard.jetty.MutableServletContextHandler.active-requests";

    private static String REQUESTS_METRIC_NAME = "io.dropwizard.jetty.MutableServletContextHandler.requests";

    RotationBundleConfiguration configuration;

    public HealthCheckResource(RotationBundleConfiguration configuration, MetricRegistry metricRegistry, long maxConcurrency) {
        this.appStartupTime = TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        this.requestsTimer = metricRegistry.timer(REQUESTS_METRIC_NAME);
        this.activeRequestsCounter = metricRegistry.counter(ACTIVE_REQUESTS_METRIC_NAME);
        this.maxConcurrency = maxConcurrency;
        this.configuration = configuration;
    }

    @GET
    @Timed(name = "elb-healthcheck")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkApplicationHealth() {
        // If either metric is absent, the check answers 500 with zero counts instead of a capacity
        // figure.
        if (this.requestsTimer != null && this.activeRequestsCounter != null) {
            long totalRequestsServedTillNow = requestsTimer.getCount();
            long currentActiveRequests = activeRequestsCounter.getCount();

            long remainingCapacity;
            Response.Status status;

            boolean isOor = isInstanceOutOfRotation();
            if (!isOor) {
                // Gives an integer percentage of free slots: maxConcurrency 200 with 50 active
                // gives (150*100)/200 = 75, and 1 active of 3 gives 200/3, truncated to 66.
                remainingCapacity = (((maxConcurrency - currentActiveRequests) * 100) / maxConcurrency);
                status = Response.Status.OK;
            } else {
                remainingCapacity = 0;
                status = Response.Status.NOT_FOUND;
            }

            HealthCheckResponse response = new HealthCheckResponse(appStartupTime, totalRequestsServedTillNow, remainingCapacity);
            return Response.status(status).entity(response).build();
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new HealthCheckResponse(appStartupTime, 0, 0)).build();
    }

    private boolean isInstanceOutOfRotation() {
        // Only the file's existence matters and its contents are never read, so creating the file
        // takes the instance out of rotation and deleting it brings the instance back.
        File rotationFile = new File(configuration.getFilePath());
        return rotationFile.exists();
    }

}
