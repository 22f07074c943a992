package replacements;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the servers that the app and its SDKs talk to and that can't be had here: one
 * HTTP server on 127.0.0.1 where each replacement serves under its own path prefix. The start
 * (LaunchApp) and the tests call {@link #startAll()}, which installs every replacement and sets
 * the system property that points its client at it; the code's own hosts stay the defaults.
 */
public class ReplacementServer {
    private static ReplacementServer instance;
    private final HttpServer server;

    private ReplacementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized ReplacementServer get() {
        if (instance == null) {
            try {
                instance = new ReplacementServer();
            } catch (IOException e) {
                throw new IllegalStateException("the replacement server can't start", e);
            }
        }
        return instance;
    }

    /** The base URL of a prefix, e.g. http://127.0.0.1:port/giphy */
    public String url(String prefix) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + prefix;
    }

    public void add(String prefix, HttpHandler handler) {
        server.createContext("/" + prefix, handler);
    }

    /** Installs every replacement and points the app's clients at them. */
    public static synchronized void startAll() {
        ReplacementServer server = get();
        Logcat.install(); // the host's log for the app's logcat (UIUtils.dumpLogcatToFile), in each sandbox
        if (System.getProperty("replacements.started") != null) return;
        // each replacement installs itself here
        YouTubeServer.install(server);
        GiphyServer.install(server);
        System.setProperty("r1connect.server.url", com.valdedex.registry.DeviceRegistryServer.install(server, "picplaypost-app", "picplaypost-client-key"));
        ItunesServer.install(server);
        PlaygroundServer.install(server);
        if (System.getProperty("ffmpeg.path") == null) System.setProperty("ffmpeg.path", "/usr/bin/ffmpeg"); // the host's ffmpeg for the app's binary (CpuArmInfo)
        System.setProperty("replacements.started", server.url(""));
    }
}
