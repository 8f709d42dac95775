/*
 * Stand-in for the news feed server that the app's RSS_URL names
 * (http://www.newsfeed.example/?feed=rss&lang=XX). The app reaches it without
 * any change to its URLs through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive in
 * absolute form; routing uses only the path and query of the request URI.
 *
 *   /?feed=rss&lang=XX  -> stubs/feed/XX.xml (needs Basic FEED_USER:FEED_PASSWORD)
 *   /files/NAME         -> stubs/feed/files/NAME (no authorization)
 *
 * Run alone: java stubs/server/feedserver/FeedServer.java 8080
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedServer {

    static final String EXPECTED_AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("FEED_USER:FEED_PASSWORD".getBytes(StandardCharsets.UTF_8));

    static final Path DATA_DIR = Paths.get("stubs", "feed");

    private FeedServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feedserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", FeedServer::handle);
        // The dispatcher thread inherits the daemon flag of the thread that calls
        // start(); starting from a daemon thread lets a test JVM exit.
        Thread starter = new Thread(server::start, "feedserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("FeedServer listening on 127.0.0.1:" + port);
        Thread.currentThread().join(); // server threads are daemons: keep the JVM up
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/".equals(path) || path == null || path.isEmpty()) {
                serveFeed(ex);
            } else if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
            }
        } finally {
            ex.close();
        }
    }

    private static void serveFeed(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String lang = query.get("lang");
        if (!"rss".equals(query.get("feed")) || lang == null || !lang.matches("[a-z]{2}")) {
            send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
            return;
        }
        if (!EXPECTED_AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feed\"");
            send(ex, 401, "text/plain; charset=UTF-8", bytes("unauthorized"));
            return;
        }
        Path file = DATA_DIR.resolve(lang + ".xml");
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", bytes("no feed for " + lang));
            return;
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", Files.readAllBytes(file));
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = DATA_DIR.resolve("files").resolve(name.isEmpty() ? "." : name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")
                || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(file));
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
