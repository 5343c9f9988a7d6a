/*
 * Stand-in for the podcast servers the app's feeds name: a small HTTP file server for this machine.
 * It serves what is on disk under its folder (www/ by default): the sample RSS feed, the episodes' audio files
 * and a live stream's status page. Run it with `java stubs/podcast-host/host/PodcastHost.java [port] [folder]`;
 * the tests start it in-process with PodcastHost.start.
 */

package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PodcastHost {

    public static final int DEFAULT_PORT = 8642;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/podcast-host/www");
        start(port, root);
        System.out.println("Podcast host serving " + root.toAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port, Path root) throws IOException {
        final Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, base));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path base) throws IOException {
        try (exchange) {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) return "application/rss+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
