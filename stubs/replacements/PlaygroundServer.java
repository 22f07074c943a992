// Stand-in for the Playground API (https://api.lorbelix.co) that com.cyrotro.flambesdk uploads
// shared videos to; the real service can't be had here. It keeps profiles and videos in memory and
// does the work for the calls the SDK makes (PlaygroundService and PlaygroundManager):
//   POST  /profiles                  the profile a service (serviceName, personID) belongs to; a new
//                                    one is made on first use
//   PATCH /profiles/<name>           adds the services to the profile; an unknown profile is 404
//   POST  /profiles/<name>/videos    describes a new video of the profile; answers its page link and
//                                    the links to PUT the video and the thumbnail to
//   PUT   /videos/<id>/video         the video's bytes (a video/* type), and
//   PUT   /videos/<id>/thumbnail     the thumbnail's (an image/* type); Content-Range must cover the
//                                    whole body
//   GET   /videos/<id>/video|thumbnail  what was uploaded, and GET /pages/<id> the video's page,
//                                    which links both; 404 until both are there
// Every call but the GETs of those public links needs "Authorization: x-token <key>" with some
// key (401 otherwise). ReplacementServer installs it under "playground" and sets the system
// property playground.api.url, which Playground.create reads for its base URL.
package replacements;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaygroundServer implements HttpHandler {

    private static final String PREFIX = "playground";
    private static final Pattern PROFILE = Pattern.compile("^/profiles/([^/]+)$");
    private static final Pattern PROFILE_VIDEOS = Pattern.compile("^/profiles/([^/]+)/videos$");
    private static final Pattern VIDEO_FILE = Pattern.compile("^/videos/(\\d+)/(video|thumbnail)$");
    private static final Pattern PAGE = Pattern.compile("^/pages/(\\d+)$");
    private static final Pattern CONTENT_RANGE = Pattern.compile("^bytes 0-(\\d+)/(\\d+)$");

    /** A profile: its name and the services (serviceName, personID, personURL) that log into it. */
    private static class Profile {
        final String name;
        final List<JsonObject> services = new ArrayList<>();

        Profile(String name) {
            this.name = name;
        }
    }

    /** A described video: whose it is, its metadata and what has been uploaded for it. */
    private static class Video {
        final String owner;
        final JsonObject metadata;
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> types = new HashMap<>();

        Video(String owner, JsonObject metadata) {
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Profile> profiles = new HashMap<>();
    private final List<Video> videos = new ArrayList<>();
    private String base;

    /** Installs the replacement on the shared server and points the Playground SDK at it. */
    public static void install(ReplacementServer server) {
        PlaygroundServer handler = new PlaygroundServer();
        handler.base = server.url(PREFIX);
        server.add(PREFIX, handler);
        System.setProperty("playground.api.url", handler.base);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            byte[] body = readBody(exchange.getRequestBody());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // the pages and files handed back are public links; the API and the uploads need the key
            if (!method.equals("GET") && (authorization == null || !authorization.startsWith("x-token ") || authorization.trim().length() <= "x-token".length())) {
                send(exchange, 401, "text/plain", "an x-token is needed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m;
            if (method.equals("POST") && path.equals("/profiles")) {
                JsonObject service = json(body);
                sendJson(exchange, 200, profileJson(findOrCreate(service)));
            } else if (method.equals("PATCH") && (m = PROFILE.matcher(path)).matches()) {
                Profile profile = profiles.get(m.group(1));
                if (profile == null) {
                    send(exchange, 404, "text/plain", "no such profile".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                for (JsonElement service : json(body).getAsJsonArray("services")) {
                    addService(profile, service.getAsJsonObject());
                }
                sendJson(exchange, 200, profileJson(profile));
            } else if (method.equals("POST") && (m = PROFILE_VIDEOS.matcher(path)).matches()) {
                if (!profiles.containsKey(m.group(1))) {
                    send(exchange, 404, "text/plain", "no such profile".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                videos.add(new Video(m.group(1), json(body)));
                sendJson(exchange, 200, videoJson(videos.size() - 1));
            } else if (method.equals("PUT") && (m = VIDEO_FILE.matcher(path)).matches()) {
                upload(exchange, video(m.group(1)), m.group(2), body);
            } else if (method.equals("GET") && (m = VIDEO_FILE.matcher(path)).matches()) {
                Video video = video(m.group(1));
                if (video == null || !video.files.containsKey(m.group(2))) {
                    send(exchange, 404, "text/plain", "not uploaded".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, video.types.get(m.group(2)), video.files.get(m.group(2)));
            } else if (method.equals("GET") && (m = PAGE.matcher(path)).matches()) {
                Video video = video(m.group(1));
                if (video == null || video.files.size() < 2) {
                    send(exchange, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String id = m.group(1);
                String page = "<html><body><video src=\"" + base + "/videos/" + id + "/video\" poster=\""
                        + base + "/videos/" + id + "/thumbnail\" controls></video><p>" + video.owner + "</p></body></html>";
                send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("no " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Profile findOrCreate(JsonObject service) {
        for (Profile profile : profiles.values()) {
            for (JsonObject known : profile.services) {
                if (sameService(known, service)) {
                    return profile;
                }
            }
        }
        Profile profile = new Profile("user" + (profiles.size() + 1));
        addService(profile, service);
        profiles.put(profile.name, profile);
        return profile;
    }

    private void addService(Profile profile, JsonObject service) {
        for (JsonObject known : profile.services) {
            if (sameService(known, service)) {
                return;
            }
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("serviceName", text(service, "serviceName"));
        kept.addProperty("personID", text(service, "personID"));
        kept.addProperty("personURL", base + "/profiles/" + profile.name);
        profile.services.add(kept);
    }

    private static boolean sameService(JsonObject a, JsonObject b) {
        return text(a, "serviceName").equals(text(b, "serviceName")) && text(a, "personID").equals(text(b, "personID"));
    }

    private void upload(HttpExchange exchange, Video video, String kind, byte[] body) throws IOException {
        if (video == null) {
            send(exchange, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String wanted = kind.equals("video") ? "video/" : "image/";
        if (type == null || !type.startsWith(wanted)) {
            send(exchange, 415, "text/plain", ("a " + wanted + "* body is needed").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
        if (m == null || !m.matches() || Long.parseLong(m.group(2)) != body.length || Long.parseLong(m.group(1)) != body.length - 1) {
            send(exchange, 400, "text/plain", ("Content-Range does not cover the " + body.length + " bytes").getBytes(StandardCharsets.UTF_8));
            return;
        }
        video.files.put(kind, body);
        video.types.put(kind, type);
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private Video video(String id) {
        int index = Integer.parseInt(id);
        return index < videos.size() ? videos.get(index) : null;
    }

    private JsonObject profileJson(Profile profile) {
        JsonObject json = new JsonObject();
        json.addProperty("name", profile.name);
        JsonArray services = new JsonArray();
        for (JsonObject service : profile.services) {
            services.add(service);
        }
        json.add("services", services);
        return json;
    }

    private JsonObject videoJson(int id) {
        JsonObject json = new JsonObject();
        json.add("page", link(base + "/pages/" + id));
        json.add("video", link(base + "/videos/" + id + "/video"));
        json.add("thumbnail", link(base + "/videos/" + id + "/thumbnail"));
        json.add("metadata", videos.get(id).metadata);
        return json;
    }

    private static JsonObject link(String url) {
        JsonObject json = new JsonObject();
        json.addProperty("url", url);
        return json;
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
