/*
 * Logs a request line and a response line through one SLF4J logger, both starting with the method
 * and URI path built by describe. When printEntity is set and the request has a body, the request
 * filter reads the whole body into memory, logs it decoded as UTF-8 and hands the resource a new
 * stream over the same bytes.
 */
package com.flipkart.flap.data.application;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each request's method and path, and its response status; printEntity adds the request
 * body, which is read and then put back for the resource.
 */
public class CustomLoggerFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomLoggerFilter.class);
    /**
     * Fixed at construction; when false the entity stream is never touched.
     */
    private final boolean printEntity;

    public CustomLoggerFilter(boolean printEntity) {
        this.printEntity = printEntity;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        StringBuilder message = new StringBuilder("Request ").append(describe(requestContext));
        // hasEntity keeps bodiless requests, such as a GET, from getting an empty body appended.
        if (printEntity && requestContext.hasEntity()) {
            byte[] entity = ByteStreams.toByteArray(requestContext.getEntityStream());
            // Reading drains the original stream, so it is replaced by one over the copied bytes;
            // without this the resource would find nothing left to read.
            requestContext.setEntityStream(new ByteArrayInputStream(entity));
            message.append(" ").append(new String(entity, StandardCharsets.UTF_8));
        }
        LOGGER.info(message.toString());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // The request context supplies the same prefix as the request line, e.g. "Response PUT
        // /schema-repo/s/register 200".
        LOGGER.info("Response " + describe(requestContext) + " " + responseContext.getStatus());
    }

    private String describe(ContainerRequestContext requestContext) {
        // Only the path part of the URI is used, so any query string is left out of both lines.
        return requestContext.getMethod() + " " + requestContext.getUriInfo().getRequestUri().getPath();
    }
}
