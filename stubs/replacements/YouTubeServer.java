// Stand-in for YouTube's servers, which can't be had here: the YouTube Data API v3 (search and
// videos), the video-info endpoint that lists a video's download streams, the stream itself and
// the thumbnails. It answers from a small catalogue of its own. The system properties
// youtube.api.url and youtube.www.url point the app's clients (YouTubeApi, YouTubeVideoInfoApi) at it.
package replacements;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class YouTubeServer implements HttpHandler {

    private static final String PREFIX = "youtube";
    private static final String MP4 = "video/mp4; codecs=\"mp4v.20.3\"";
    private static final String WEBM = "video/webm; codecs=\"vp8.0, vorbis\"";

    /** id, title, description, channel, published, views, colour of its picture, its stream */
    private static final String[][] CATALOGUE = {
            {"c4tPiano01A", "Cat plays the piano", "A grey cat walks over the keys of an upright piano.", "Paws and Keys", "2017-03-02T10:00:00.000Z", "48213", "#8a8f99", MP4},
            {"d0gSurf02Bq", "Dog surfing at the beach", "A corgi rides a small wave all the way to the shore.", "Beach Days", "2017-06-11T15:30:00.000Z", "9120", "#2d7fc1", MP4},
            {"s3aWaves3Cx", "Ocean waves at sunset", "Ten quiet seconds of waves rolling in under an orange sky.", "Slow Places", "2016-09-21T19:05:00.000Z", "3307", "#e8772e", MP4},
            {"c1tyNite4Dz", "City lights at night", "A timelapse of traffic and towers after dark.", "Slow Places", "2016-12-01T22:45:00.000Z", "15004", "#1b1f3a", MP4},
            {"c4tNap005Ew", "Sleepy cat nap", "A kitten falls asleep in a sunny window.", "Paws and Keys", "2018-01-15T08:20:00.000Z", "77310", "#f2d16b", MP4},
            {"h4rbourCam6", "Harbour camera", "The harbour around the clock, kept only as WebM.", "Harbour Live", "2018-02-03T06:00:00.000Z", "512", "#4f6d5a", WEBM},
    };

    private final Gson gson = new Gson();
    private final Map<String, byte[]> clips = new HashMap<>();
    private String base;

    /** Installs the replacement on the shared server and points the app's clients at it. */
    public static void install(ReplacementServer server) {
        YouTubeServer handler = new YouTubeServer();
        handler.base = server.url(PREFIX);
        server.add(PREFIX, handler);
        System.setProperty("youtube.api.url", handler.base);
        System.setProperty("youtube.www.url", handler.base);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length() + 1);
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/youtube/v3/") && isEmpty(query.get("key"))) {
                send(exchange, 403, "application/json", error(403, "The request is missing a valid API key."));
            } else if (path.equals("/youtube/v3/search")) {
                send(exchange, 200, "application/json", search(query));
            } else if (path.equals("/youtube/v3/videos")) {
                send(exchange, 200, "application/json", videos(query));
            } else if (path.equals("/get_video_info")) {
                send(exchange, 200, "application/x-www-form-urlencoded", videoInfo(query.get("video_id")));
            } else if (path.equals("/videoplayback") && find(query.get("id")) != null && MP4.equals(find(query.get("id"))[7])) {
                send(exchange, 200, "video/mp4", clip(find(query.get("id"))));
            } else if (path.startsWith("/vi/") && find(path.split("/")[2]) != null) {
                send(exchange, 200, "image/png", picture(find(path.split("/")[2])));
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", error(400, String.valueOf(e.getMessage())));
        }
    }

    /** search.list: the videos whose title, description or channel hold every word of q. */
    private byte[] search(Map<String, String> query) {
        String[] terms = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        List<Object> items = new ArrayList<>();
        int total = 0;
        for (String[] video : CATALOGUE) {
            if (matches(video, terms)) {
                total++;
                if (items.size() < max) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("kind", "youtube#searchResult");
                    item.put("etag", "\"" + video[0] + "-s\"");
                    Map<String, Object> id = new LinkedHashMap<>();
                    id.put("kind", "youtube#video");
                    id.put("videoId", video[0]);
                    item.put("id", id);
                    item.put("snippet", snippet(video));
                    items.add(item);
                }
            }
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("totalResults", total);
        pageInfo.put("resultsPerPage", max);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", "youtube#searchListResponse");
        body.put("pageInfo", pageInfo);
        body.put("items", items);
        return gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    /** videos.list: the videos of a comma-separated id list, with the parts asked for. */
    private byte[] videos(Map<String, String> query) {
        List<String> parts = List.of(query.getOrDefault("part", "").split(","));
        List<Object> items = new ArrayList<>();
        for (String wanted : query.getOrDefault("id", "").split(",")) {
            String[] video = find(wanted);
            if (video == null) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#video");
            item.put("id", video[0]);
            if (parts.contains("snippet")) item.put("snippet", snippet(video));
            if (parts.contains("statistics")) item.put("statistics", Map.of("viewCount", video[5]));
            items.add(item);
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("totalResults", items.size());
        pageInfo.put("resultsPerPage", items.size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", "youtube#videoListResponse");
        body.put("pageInfo", pageInfo);
        body.put("items", items);
        return gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    /** get_video_info: form-encoded, the stream map form-encoded once more inside it. */
    private byte[] videoInfo(String videoId) throws UnsupportedEncodingException {
        String[] video = find(videoId);
        String body;
        if (video == null) {
            body = "status=fail&errorcode=100&reason=" + enc("This video is unavailable.");
        } else {
            String stream = "quality=medium&type=" + enc(video[7]) + "&itag=" + (MP4.equals(video[7]) ? "18" : "43") + "&url="
                    + enc(base + "/videoplayback?id=" + video[0]);
            body = "status=ok&video_id=" + video[0] + "&title=" + enc(video[1])
                    + "&url_encoded_fmt_stream_map=" + enc(stream);
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private Map<String, Object> snippet(String[] video) {
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        thumbnails.put("default", Map.of("url", base + "/vi/" + video[0] + "/default.png"));
        thumbnails.put("medium", Map.of("url", base + "/vi/" + video[0] + "/mqdefault.png"));
        thumbnails.put("high", Map.of("url", base + "/vi/" + video[0] + "/hqdefault.png"));
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("publishedAt", video[4]);
        snippet.put("channelId", "UC" + Integer.toHexString(video[3].hashCode()));
        snippet.put("title", video[1]);
        snippet.put("description", video[2]);
        snippet.put("thumbnails", thumbnails);
        snippet.put("channelTitle", video[3]);
        snippet.put("liveBroadcastContent", "none");
        return snippet;
    }

    /** A one-second mp4 in the video's colour, made with ffmpeg once per video. Only mp4 streams are served. */
    private synchronized byte[] clip(String[] video) throws IOException {
        byte[] bytes = clips.get(video[0]);
        if (bytes == null) {
            bytes = ffmpegClip(video[6]);
            if (bytes == null) bytes = isoMediaFile(video[0]);
            clips.put(video[0], bytes);
        }
        return bytes;
    }

    private static byte[] ffmpegClip(String colour) {
        File out = null;
        try {
            out = File.createTempFile("youtube-clip", ".mp4");
            Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                    "-f", "lavfi", "-i", "color=c=" + colour + ":size=160x120:rate=10", "-t", "1",
                    "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-movflags", "+faststart", out.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0 || out.length() == 0) {
                process.destroy();
                return null;
            }
            return Files.readAllBytes(out.toPath());
        } catch (IOException | InterruptedException e) {
            return null; // no ffmpeg here
        } finally {
            if (out != null) out.delete();
        }
    }

    /** Without ffmpeg: an ISO media file (ftyp, then an mdat box of generated bytes). */
    private static byte[] isoMediaFile(String videoId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = "ftypisom\0\0\u0002\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1);
        writeBox(out, ftyp);
        byte[] mdat = new byte[4 + 4096];
        System.arraycopy("mdat".getBytes(StandardCharsets.ISO_8859_1), 0, mdat, 0, 4);
        for (int i = 4; i < mdat.length; i++) mdat[i] = (byte) (videoId.charAt(i % videoId.length()) + i);
        writeBox(out, mdat);
        return out.toByteArray();
    }

    private static void writeBox(ByteArrayOutputStream out, byte[] typeAndBody) {
        int size = typeAndBody.length + 4;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(typeAndBody, 0, typeAndBody.length);
    }

    /** A 320x180 thumbnail in the video's colour. */
    private static byte[] picture(String[] video) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(video[6]).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean matches(String[] video, String[] terms) {
        List<String> words = List.of((video[1] + " " + video[2] + " " + video[3]).toLowerCase(Locale.ROOT)
                .split("[^\\p{L}\\p{N}]+"));
        boolean any = false;
        for (String term : terms) {
            if (term.isEmpty()) continue;
            any = true;
            boolean found = false;
            for (String word : words) found |= word.startsWith(term);
            if (!found) return false;
        }
        return any;
    }

    private static String[] find(String videoId) {
        for (String[] video : CATALOGUE) {
            if (video[0].equals(videoId)) return video;
        }
        return null;
    }

    private byte[] error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return gson.toJson(Map.of("error", error)).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
