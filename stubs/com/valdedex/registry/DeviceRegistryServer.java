/*
 * Stand-in for the r1connect device registry server (https://api.device-registry.example), which
 * can't be reached from here. It is not the real service: a small in-memory registry served under
 * the prefix "r1connect" of the shared replacement server (replacements.ReplacementServer), for
 * runs and tests of the bundled SDK (com.valdedex.emitter).
 *
 * It takes what the SDK sends:
 *   PUT  /devices/<install id>          the device's changed parameters, from R1Push.sendDeviceInfo;
 *                                       they are merged into the device's record
 *   POST /devices/<install id>/events   stored events, from R1Emitter.sendEvents; they are kept in
 *                                       arrival order, an event already kept (same transaction_id)
 *                                       is not kept twice
 * and gives back what it keeps:
 *   GET  /devices/<install id>          the device's record
 *   GET  /devices/<install id>/events   {"events": [...]}
 * Every request needs the Basic credentials of the one app the registry knows (user name = app id,
 * password = client key; the SDK sends them from R1PushConfig.getUsername/getSecret); anything
 * else gets 401, an unknown device 404.
 *
 * ReplacementServer.startAll installs it and sets the system property r1connect.server.url, which
 * the SDK reads for its base URL (R1Emitter.getServerUrl).
 */
package com.valdedex.registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import replacements.ReplacementServer;

public class DeviceRegistryServer implements HttpHandler {

    public static final String PREFIX = "r1connect";

    private static final Pattern DEVICE_PATH = Pattern.compile("^/devices/([^/]+)$");
    private static final Pattern EVENTS_PATH = Pattern.compile("^/devices/([^/]+)/events$");

    private final String expectedAuthorization;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();

    /** The credentials the registry issued to the app: its app id and client key. */
    private DeviceRegistryServer(String username, String secret) {
        String pair = username + ":" + secret;
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Serves the registry for the app with these credentials; returns its base URL. */
    public static String install(ReplacementServer server, String username, String secret) {
        server.add(PREFIX, new DeviceRegistryServer(username, secret));
        return server.url(PREFIX);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String body = readBody(exchange.getRequestBody());
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"device-registry\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Matcher device = DEVICE_PATH.matcher(path);
            Matcher event = EVENTS_PATH.matcher(path);
            JSONObject reply;
            if (device.matches() && "PUT".equals(method)) {
                reply = putDevice(device.group(1), new JSONObject(body));
            } else if (device.matches() && "GET".equals(method)) {
                reply = getDevice(device.group(1));
            } else if (event.matches() && "POST".equals(method)) {
                reply = addEvents(event.group(1), new JSONObject(body).getJSONArray("events"));
            } else if (event.matches() && "GET".equals(method)) {
                reply = getEvents(event.group(1));
            } else {
                exchange.sendResponseHeaders(device.matches() || event.matches() ? 405 : 404, -1);
                return;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Merges the sent fields into the record; nested objects (device, user, app) field by field. */
    private synchronized JSONObject putDevice(String id, JSONObject sent) throws JSONException {
        JSONObject record = devices.get(id);
        if (record == null) {
            record = new JSONObject();
            devices.put(id, record);
        }
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = sent.get(key);
            JSONObject kept = record.optJSONObject(key);
            if (value instanceof JSONObject && kept != null) {
                for (Iterator<String> inner = ((JSONObject) value).keys(); inner.hasNext(); ) {
                    String name = inner.next();
                    kept.put(name, ((JSONObject) value).get(name));
                }
            } else {
                record.put(key, value);
            }
        }
        return new JSONObject(record.toString());
    }

    private synchronized JSONObject getDevice(String id) throws JSONException {
        JSONObject record = devices.get(id);
        return record == null ? null : new JSONObject(record.toString());
    }

    private synchronized JSONObject addEvents(String id, JSONArray sent) throws JSONException {
        List<JSONObject> kept = events.get(id);
        if (kept == null) {
            kept = new ArrayList<>();
            events.put(id, kept);
        }
        int added = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            if (!hasTransaction(kept, event.optString("transaction_id", null))) {
                kept.add(event);
                added++;
            }
        }
        return new JSONObject().put("added", added);
    }

    private static boolean hasTransaction(List<JSONObject> kept, String transactionId) {
        if (transactionId == null) return false;
        for (JSONObject event : kept) {
            if (transactionId.equals(event.optString("transaction_id", null))) return true;
        }
        return false;
    }

    private synchronized JSONObject getEvents(String id) throws JSONException {
        JSONArray array = new JSONArray();
        List<JSONObject> kept = events.get(id);
        if (kept != null) {
            for (JSONObject event : kept) array.put(event);
        }
        return new JSONObject().put("events", array);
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
