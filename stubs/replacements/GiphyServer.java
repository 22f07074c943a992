// Stand-in for the Giphy API (api.giphy.com/v1/gifs), which can't be had here: it answers the two
// calls GiphyService makes, /search?q= and /trending (with limit and the required api_key), from
// GIFs it keeps, and serves those GIFs and their stills under /media/. The GIFs are made at
// start-up in a temporary folder: small animations of eight frames in two colours, each filed under
// a few words that a search matches. The system property giphy.api.url points GiphyManager at it.
package replacements;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GiphyServer implements HttpHandler {

    private static final String PREFIX = "giphy";
    private static final int WIDTH = 80;
    private static final int HEIGHT = 60;

    /** id, the words it is filed under, the two colours its frames take in turn */
    private static final String[][] CATALOGUE = {
            {"cAt1kitten", "cat kitten animal cute", "#f2a33a", "#ffffff"},
            {"d0g2puppy", "dog puppy animal cute", "#8d6e63", "#ffe0b2"},
            {"pArty3fun", "party celebrate dance fun", "#e91e63", "#ffeb3b"},
            {"ra1n4drop", "rain weather cloud", "#607d8b", "#90caf9"},
            {"sUn5shine", "sun weather summer", "#ffc107", "#ff5722"},
            {"wAve6hello", "wave hello hi", "#3f51b5", "#00bcd4"},
    };

    private final Gson gson = new Gson();
    private final Map<String, File> files = new HashMap<>();
    private final File folder;
    private String base;

    /** Installs the replacement on the shared server and points GiphyManager at it. */
    public static void install(ReplacementServer server) {
        GiphyServer handler = new GiphyServer();
        handler.base = server.url(PREFIX);
        server.add(PREFIX, handler);
        System.setProperty("giphy.api.url", handler.base);
    }

    private GiphyServer() {
        try {
            folder = Files.createTempDirectory("giphy-replacement").toFile();
            folder.deleteOnExit();
            for (String[] item : CATALOGUE) {
                Color first = Color.decode(item[2]);
                Color second = Color.decode(item[3]);
                files.put(item[0] + ".gif", writeGif(item[0] + ".gif", first, second, first, second, first, second, first, second));
                files.put(item[0] + "_s.gif", writeGif(item[0] + "_s.gif", first));
            }
        } catch (IOException e) {
            throw new IllegalStateException("the Giphy replacement can't make its GIFs", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length() + 1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                File file = files.get(path.substring("/media/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            if (!path.equals("/search") && !path.equals("/trending")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (query.get("api_key") == null || query.get("api_key").isEmpty()) {
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("status", 401);
                meta.put("msg", "No API key found in request.");
                sendJson(exchange, 401, map("meta", meta));
                return;
            }
            int limit = intParam(query, "limit", 25);
            int offset = intParam(query, "offset", 0);
            List<String[]> found = new ArrayList<>();
            String[] words = path.equals("/search")
                    ? query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+")
                    : new String[0];
            for (String[] item : CATALOGUE) {
                if (matches(item[1], words)) found.add(item);
            }
            List<Object> data = new ArrayList<>();
            for (int i = offset; i < found.size() && data.size() < limit; i++) {
                data.add(gif(found.get(i)));
            }
            Map<String, Object> pagination = new LinkedHashMap<>();
            pagination.put("total_count", found.size());
            pagination.put("count", data.size());
            pagination.put("offset", offset);
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("status", 200);
            meta.put("msg", "OK");
            Map<String, Object> body = map("data", data);
            body.put("pagination", pagination);
            body.put("meta", meta);
            sendJson(exchange, 200, body);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Every word of the search must start one of the item's words; no words match everything. */
    private static boolean matches(String tags, String[] words) {
        for (String word : words) {
            if (word.isEmpty()) continue;
            boolean hit = false;
            for (String tag : tags.split(" ")) {
                if (tag.startsWith(word)) hit = true;
            }
            if (!hit) return false;
        }
        return true;
    }

    /** One item as Giphy describes it; numbers come as strings, as Giphy sends them. */
    private Map<String, Object> gif(String[] item) {
        String id = item[0];
        Map<String, Object> original = new LinkedHashMap<>();
        original.put("url", base + "/media/" + id + ".gif");
        original.put("width", String.valueOf(WIDTH));
        original.put("height", String.valueOf(HEIGHT));
        original.put("size", String.valueOf(files.get(id + ".gif").length()));
        original.put("frames", "8");
        Map<String, Object> still = new LinkedHashMap<>();
        still.put("url", base + "/media/" + id + "_s.gif");
        still.put("width", String.valueOf(WIDTH));
        still.put("height", String.valueOf(HEIGHT));
        Map<String, Object> images = map("original", original);
        images.put("original_still", still);
        Map<String, Object> gif = map("type", "gif");
        gif.put("id", id);
        gif.put("url", base + "/gifs/" + id);
        gif.put("username", "");
        gif.put("source", "");
        gif.put("rating", "g");
        gif.put("caption", item[1]);
        gif.put("images", images);
        return gif;
    }

    /** A GIF of one WIDTH x HEIGHT frame per colour, each shown for half a second, looping. */
    private File writeGif(String name, Color... colours) throws IOException {
        File file = new File(folder, name);
        file.deleteOnExit();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (Color colour : colours) {
                BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < HEIGHT; y++) {
                    for (int x = 0; x < WIDTH; x++) frame.setRGB(x, y, colour.getRGB());
                }
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "50");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                extensions.appendChild(loop);
                root.appendChild(extensions);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return file;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
