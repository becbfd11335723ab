package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the analytics server that the listening-session SDK reports to: a small HTTP server
 * on this machine that stores the body of every request posted to it as a file under
 * DATA_DIR/received/PATH/, numbered in the order of arrival, where a reader can look.
 * Run: java stubserver.StubServer PORT DATA_DIR
 */
public class StubServer {
    private final Path dataDir;
    private final AtomicInteger received = new AtomicInteger();
    private HttpServer server;

    public StubServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The folder where what was posted to the given path is stored.
     */
    public Path receivedDir(String path) {
        return dataDir.resolve("received").resolve(path.replaceAll("^/+", ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        byte[] answer = "{\"status\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        if ("POST".equals(exchange.getRequestMethod())) {
            Path dir = receivedDir(exchange.getRequestURI().getPath());
            Files.createDirectories(dir);
            try (InputStream body = exchange.getRequestBody()) {
                Files.write(dir.resolve(String.format("%04d.json", received.incrementAndGet())), body.readAllBytes());
            }
            status = 200;
            answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        stubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Stub server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8091"));
    }
}
