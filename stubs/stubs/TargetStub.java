/*
 * Stand-in for the system under load, which cannot be had here: a plain HTTP server on localhost.
 * A GET without "session" opens a new session, logged in as a user or left anonymous (-1), and
 * answers {"sessionId": "<ObjectId hex>", "userId": <int>}; a GET with a known session answers
 * 200, with an unknown one 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;

public class TargetStub {

    public final AtomicInteger requests = new AtomicInteger();
    public final AtomicInteger newSessions = new AtomicInteger();
    public final AtomicInteger knownSessions = new AtomicInteger();
    public final AtomicInteger unknownSessions = new AtomicInteger();

    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final HttpServer server;

    public TargetStub(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        this.requests.incrementAndGet();
        String query = exchange.getRequestURI().getQuery();
        String session = query != null && query.startsWith("session=") ? query.substring(8) : null;
        String body = "";
        int status = 200;
        if (session == null) {
            session = new ObjectId().toHexString();
            int userId = this.random.nextBoolean() ? this.random.nextInt(1000) : -1;
            this.sessions.put(session, userId);
            this.newSessions.incrementAndGet();
            body = "{\"sessionId\": \"" + session + "\", \"userId\": " + userId + "}";
        } else if (this.sessions.containsKey(session)) {
            this.knownSessions.incrementAndGet();
        } else {
            this.unknownSessions.incrementAndGet();
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new TargetStub(port);
        System.out.println("Target stand-in listening on localhost:" + port);
    }
}
