/*
 * Stand-in for the config service, which can't be had here. A JDK-only HTTP server that keeps
 * buckets and all their versions in memory and serves what com.flipkart.kloud.config.HttpClient
 * asks: GET /v1/buckets/{name}[?version=N], and GET ...?watch=true with X-Config-Bucket-Version.
 * PUT /v1/buckets/{name} with a JSON object of keys stores the next version; DELETE deletes it.
 *
 * Run as: java stubs/configserver/ConfigServer.java PORT
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ConfigServer {
    private static final String PREFIX = "/v1/buckets/";
    private static final long WATCH_TIMEOUT_MILLIS = 5000;

    private final Map<String, StoredBucket> buckets = new HashMap<>();
    private final HttpServer server;

    /**
     * One bucket: the keys JSON of each version, version N at index N - 1. A deleted bucket stays
     * until a PUT replaces it, so that a late watch still hears of the deletion.
     */
    private static class StoredBucket {
        final String name;
        final long created = System.currentTimeMillis();
        final List<String> keys = new ArrayList<>();
        final List<Long> updated = new ArrayList<>();
        boolean deleted;

        StoredBucket(String name) {
            this.name = name;
        }

        int latest() {
            return keys.size();
        }

        String toJson(int version) {
            return "{\"metadata\":{\"name\":\"" + name + "\",\"version\":" + version + ",\"created\":" + created
                    + ",\"lastUpdated\":" + updated.get(version - 1) + "},\"keys\":" + keys.get(version - 1) + "}";
        }
    }

    public ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        ConfigServer configServer = new ConfigServer(Integer.parseInt(args[0]));
        configServer.start();
        System.out.println("Config service stand-in listening on port " + configServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stores keys, a JSON object kept as the text given, as the bucket's next version. */
    public synchronized int put(String name, String keys) {
        StoredBucket bucket = buckets.get(name);
        if (bucket == null || bucket.deleted) {
            bucket = new StoredBucket(name);
            buckets.put(name, bucket);
        }
        bucket.keys.add(keys.trim());
        bucket.updated.add(System.currentTimeMillis());
        notifyAll();
        return bucket.latest();
    }

    public synchronized boolean delete(String name) {
        StoredBucket bucket = buckets.get(name);
        if (bucket == null || bucket.deleted) {
            return false;
        }
        bucket.deleted = true;
        notifyAll();
        return true;
    }

    private synchronized String get(String name, int version) {
        StoredBucket bucket = buckets.get(name);
        if (bucket == null || bucket.deleted || version > bucket.latest() || version < 0) {
            return null;
        }
        return bucket.toJson(version == 0 ? bucket.latest() : version);
    }

    /** Waits until the bucket passes the version, is deleted, or the wait times out. */
    private synchronized String awaitChange(StoredBucket bucket, int version) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WATCH_TIMEOUT_MILLIS;
        while (!bucket.deleted && bucket.latest() <= version) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return error("Bucket " + bucket.name + " not modified", "NOT_MODIFIED");
            }
            wait(left);
        }
        return bucket.deleted ? error("Bucket " + bucket.name + " was deleted", "DELETED")
                : bucket.toJson(bucket.latest());
    }

    private static String error(String message, String type) {
        return "{\"message\":\"" + message + "\",\"type\":\"" + type + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            String method = exchange.getRequestMethod();
            if (!name.matches("[a-zA-Z0-9._-]+")) {
                send(exchange, 400, error("Invalid bucket name", "BAD_REQUEST"));
            } else if (method.equals("PUT")) {
                String keys = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (keys.startsWith("{") && keys.endsWith("}")) {
                    send(exchange, 200, get(name, put(name, keys)));
                } else {
                    send(exchange, 400, error("Keys must be a JSON object", "BAD_REQUEST"));
                }
            } else if (method.equals("DELETE")) {
                if (delete(name)) {
                    send(exchange, 200, "{}");
                } else {
                    send(exchange, 404, error("Bucket " + name + " not found", "NOT_FOUND"));
                }
            } else if (!method.equals("GET")) {
                send(exchange, 405, error("Method not allowed", "BAD_REQUEST"));
            } else if (query.contains("watch=true")) {
                watch(exchange, name);
            } else {
                int version = query.startsWith("version=") ? Integer.parseInt(query.substring(8)) : 0;
                String bucket = get(name, version);
                if (bucket == null) {
                    send(exchange, 404, error("Bucket " + name + (version > 0 ? " version " + version : "") + " not found",
                            "NOT_FOUND"));
                } else {
                    send(exchange, 200, bucket);
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            send(exchange, 500, error(e.getClass().getSimpleName(), "SERVER_ERROR"));
        } finally {
            exchange.close();
        }
    }

    /** Answers 200 and its headers at once; the body follows when the bucket passes the version. */
    private void watch(HttpExchange exchange, String name) throws IOException, InterruptedException {
        String header = exchange.getRequestHeaders().getFirst("X-Config-Bucket-Version");
        int version = header == null ? 0 : Integer.parseInt(header);
        StoredBucket bucket;
        synchronized (this) {
            bucket = buckets.get(name);
        }
        if (bucket == null) {
            send(exchange, 404, error("Bucket " + name + " not found", "NOT_FOUND"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        body.flush();
        body.write(awaitChange(bucket, version).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
