/*
 * Stand-in for the r1connect device registry server (https://api.device-registry.example), which
 * can't be reached from here. It is not the real service: a small in-memory HTTP server on
 * 127.0.0.1 with an ephemeral port, for runs and tests of the bundled SDK (com.valdedex.emitter).
 *
 * It takes what the SDK sends:
 *   PUT  /devices/<install id>          device info from R1Push.sendDeviceInfo
 *   POST /devices/<install id>/events   stored events from R1Emitter.sendEvents
 * Both need the Basic credentials the SDK's Request sends (user name = app id, password = client
 * key, from R1PushConfig.getUsername/getSecret); anything else gets 401. Accepted requests are
 * answered 200 with "{}" and kept in memory, in arrival order, for the getters.
 *
 * Point the SDK at it with the system property r1connect.server.url set to getUrl() before the SDK
 * classes load (R1Emitter reads it once).
 */
package com.valdedex.registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceRegistryServer {

    /** System property the SDK reads for its registry base URL. */
    public static final String URL_PROPERTY = "r1connect.server.url";

    private static final Pattern DEVICE_PATH = Pattern.compile("^/devices/([^/]+)$");
    private static final Pattern EVENTS_PATH = Pattern.compile("^/devices/([^/]+)/events$");

    /** One accepted request. */
    public static class Received {
        public final String method;
        public final String path;
        public final String deviceId;
        public final String body;
        public final String contentType;
        public final String accept;

        Received(String method, String path, String deviceId, String body, String contentType, String accept) {
            this.method = method;
            this.path = path;
            this.deviceId = deviceId;
            this.body = body;
            this.contentType = contentType;
            this.accept = accept;
        }
    }

    private final String expectedAuthorization;
    private final List<Received> devicePuts = new CopyOnWriteArrayList<>();
    private final List<Received> eventPosts = new CopyOnWriteArrayList<>();
    private final AtomicInteger rejected = new AtomicInteger();
    private HttpServer server;

    /** The credentials the SDK must send: the app id and the client key. */
    public DeviceRegistryServer(String username, String secret) {
        String pair = username + ":" + secret;
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL, without a trailing slash. */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    DeviceRegistryServer.this.handle(exchange);
                }
            });
            server.start();
        }
        return getUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized String getUrl() {
        if (server == null) {
            return null;
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Accepted device PUTs, oldest first. */
    public List<Received> getDevicePuts() {
        return new ArrayList<>(devicePuts);
    }

    /** Accepted event POSTs, oldest first. */
    public List<Received> getEventPosts() {
        return new ArrayList<>(eventPosts);
    }

    /** Body of the latest accepted PUT for that install id, or null. */
    public String getLastDeviceBody(String deviceId) {
        String body = null;
        for (Received received : devicePuts) {
            if (received.deviceId.equals(deviceId)) {
                body = received.body;
            }
        }
        return body;
    }

    /** Requests turned away with 401 for missing or wrong credentials. */
    public int getRejectedCount() {
        return rejected.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = readBody(exchange.getRequestBody());

            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                rejected.incrementAndGet();
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"device-registry\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }

            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            Matcher device = DEVICE_PATH.matcher(path);
            Matcher events = EVENTS_PATH.matcher(path);
            if (device.matches()) {
                if (!"PUT".equals(method)) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                devicePuts.add(new Received(method, path, device.group(1), body, contentType, accept));
            } else if (events.matches()) {
                if (!"POST".equals(method)) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                eventPosts.add(new Received(method, path, events.group(1), body, contentType, accept));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
