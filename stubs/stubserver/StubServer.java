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
import java.nio.file.StandardCopyOption;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the app talks to: the analytics server that the listening-session SDK
 * reports to, and the radio station's server (config, features, posts, shows, songs and the other
 * models). A small HTTP server on this machine; what it answers is what a data folder holds, and
 * what is posted to it is stored there.
 *
 * GET PATH?QUERY is answered from the folder DATA_DIR/PATH (e.g. /api/posts -> DATA_DIR/api/posts/):
 * <ul>
 * <li>each file NAME.json in that folder is a candidate; NAME lists request parameters as
 *     name=value pairs joined by ',' (values URL-encoded as in a query), e.g.
 *     station=station-a,type=podcasts,source=shows.json; default.json names none;</li>
 * <li>a file matches when each of its pairs equals the request's parameter of that name (the
 *     request may have more parameters);</li>
 * <li>of the matching files the one naming the most parameters wins (ties: the first name in
 *     alphabetical order), so default.json is the fallback; no match gives 404.</li>
 * </ul>
 * So /api/posts?station=station-a&type=podcasts&source=shows is answered by
 * api/posts/station=station-a,type=podcasts,source=shows.json if it exists, else by
 * api/posts/station=station-a,type=podcasts.json, ..., else by api/posts/default.json.
 *
 * POST PATH: the body is stored as a file under DATA_DIR/received/PATH/, numbered in the order of
 * arrival, where a reader can look; the answer is chosen from DATA_DIR/PATH by the same rule, else
 * {"status":"ok"}.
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
                // Written aside and moved in, so a reader never sees a file that is still being written.
                Path part = Files.write(Files.createTempFile(dataDir, "received", ".part"), body.readAllBytes());
                Files.move(part, dir.resolve(String.format("%04d.json", received.incrementAndGet())), StandardCopyOption.ATOMIC_MOVE);
            }
            status = 200;
            answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        }
        Path file = answerFile(exchange.getRequestURI().getPath(), queryOf(exchange.getRequestURI().getRawQuery()));
        if (file != null) {
            status = 200;
            answer = Files.readAllBytes(file);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The data file that answers a request to the path with these parameters, or null (see the
     * rule at the top).
     */
    public Path answerFile(String path, Map<String, String> query) throws IOException {
        Path dir = dataDir.resolve(path.replaceAll("^/+", "")).normalize();
        if (!dir.startsWith(dataDir.normalize()) || !Files.isDirectory(dir)) {
            return null;
        }
        Path best = null;
        int bestCount = -1;
        try (Stream<Path> files = Files.list(dir).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".json") || !Files.isRegularFile(file)) {
                    continue;
                }
                name = name.substring(0, name.length() - ".json".length());
                Map<String, String> pairs = name.equals("default") ? new HashMap<>() : queryOf(name.replace(',', '&'));
                if (pairs.entrySet().stream().allMatch(pair -> pair.getValue().equals(query.get(pair.getKey())))
                        && pairs.size() > bestCount) {
                    best = file;
                    bestCount = pairs.size();
                }
            }
        }
        return best;
    }

    /**
     * The parameters of a raw query "a=1&b=2", decoded.
     */
    private static Map<String, String> queryOf(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        stubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Stub server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8091"));
    }
}
