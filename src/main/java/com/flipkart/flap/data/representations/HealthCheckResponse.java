/*
 * Holds an immutable health snapshot of uptime, request count and capacity, exposed through
 * getters for serialization.
 */
package com.flipkart.flap.data.representations;

import java.beans.ConstructorProperties;

public class HealthCheckResponse {

    public long getUptime() {
        return uptime;
    }

    public long getRequests() {
        return requests;
    }

    public long getCapacity() {
        return capacity;
    }

    private long uptime;
    private long requests;
    private long capacity;

    @ConstructorProperties({"uptime", "requests", "capacity"})
    public HealthCheckResponse(long uptime, long requests, long capacity) {
        this.uptime = uptime;
        this.requests = requests;
        this.capacity = capacity;
    }

}
