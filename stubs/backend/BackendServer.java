/*
 * Stand-in for the app's backend server (base URL R.string.bapplesGrieved, http://127.0.0.1:8765/),
 * which is not reachable here: a small HTTP server (JDK com.sun.net.httpserver) that serves what is
 * in the data directory it is given and records push registrations.
 *   POST (or GET) /<package>.json   the remote config file <dir>/<package>.json
 *   GET  /str/, /vid/, /a/<package>.banner.html and any other file under <dir> (a folder gives its index.html)
 *   POST /push/api-user/            the JSON body is kept in memory and appended as one line to
 *                                   <dir>/registrations.jsonl; the answer is {"status":"ok"}
 * Run: java backend.BackendServer [dataDir [port]]   (defaults: stubs/backend/data, 8765; host 127.0.0.1)
 * From a test: BackendServer s = new BackendServer(dir, 0); s.start(); s.getPort(); s.getRegistrations(); s.stop();
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackendServer {
    public static final int DEFAULT_PORT = 8765;

    private final Path dataDir;
    private final int port;
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** A server for the files in dataDir on 127.0.0.1:port (0 picks a free port). */
    public BackendServer(Path dataDir, int port) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push/api-user/", this::register);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app uses, e.g. http://127.0.0.1:8765/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The bodies of the registrations received since this server started, oldest first. */
    public List<String> getRegistrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public Path getRegistrationsFile() {
        return dataDir.resolve("registrations.jsonl");
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String line = body.replace("\r", "").replace("\n", " ").trim();
        synchronized (registrations) {
            registrations.add(body);
            Files.write(getRegistrationsFile(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"POST".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "text/plain", "GET or POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file));
    }

    /** The config goes out as plain application/json (no charset), which Volley reads as ISO-8859-1 as the app expects. */
    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/backend/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        BackendServer server = new BackendServer(dir, port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend serving " + server.dataDir + " at " + server.getBaseUrl());
    }
}
