package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's own servers, which can't be had here. One JDK-only HTTP server on this
 * machine's loopback:
 * - /vtree/...: the file server (leaf_thumbs/, images/Latin name/, Grid/) from data/vtree;
 * - /api/species: the species JSON (data/species.json), only with the basic auth of
 *   data/credentials.txt ("user:password");
 * - /api/drdendro/contact: takes Dr. Dendro's JSON POST, needs Name, Email and QuestionOrComment,
 *   appends it to the record file;
 * - /elevation/xml?locations=lat,long: the elevation XML service, answering the nearest point of
 *   data/elevation.txt ("lat long metres" a line).
 * Run: java stubs/StubServer.java [dataDir] [port] [recordFile]
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18089;

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        Path records = Paths.get(args.length > 2 ? args[2] : "target/drdendro-requests.log");
        start(data, port, records);
        System.out.println("Stub server on http://127.0.0.1:" + port + " serving " + data.toAbsolutePath());
    }

    public static HttpServer start(Path data, int port, Path records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/vtree/", exchange -> serveFile(exchange, data.resolve("vtree")));
        server.createContext("/api/species", exchange -> species(exchange, data));
        server.createContext("/api/drdendro/contact", exchange -> contact(exchange, records));
        server.createContext("/elevation/xml", exchange -> elevation(exchange, data));
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        String relative = exchange.getRequestURI().getPath().substring("/vtree/".length());
        Path file = root.resolve(URLDecoder.decode(relative, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    private static void species(HttpExchange exchange, Path data) throws IOException {
        String credentials = Files.readString(data.resolve("credentials.txt")).trim();
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("species.json")));
        }
    }

    private static void contact(HttpExchange exchange, Path records) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (String field : new String[]{"Name", "Email", "QuestionOrComment"}) {
            if (!Pattern.compile("\"" + field + "\"\\s*:\\s*\"[^\"]+").matcher(body).find()) {
                send(exchange, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (records.getParent() != null) {
            Files.createDirectories(records.getParent());
        }
        Files.writeString(records, body.replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "application/json", "{\"status\":\"received\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void elevation(HttpExchange exchange, Path data) throws IOException {
        Matcher query = Pattern.compile("locations=([-0-9.]+),([-0-9.]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        if (!query.find()) {
            send(exchange, 400, "text/xml", "<ElevationResponse><status>INVALID_REQUEST</status></ElevationResponse>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double lat = Double.parseDouble(query.group(1));
        double lng = Double.parseDouble(query.group(2));
        String metres = null;
        double best = Double.MAX_VALUE;
        List<String> points = Files.readAllLines(data.resolve("elevation.txt"));
        for (String line : points) {
            String[] point = line.trim().split("\\s+");
            if (point.length == 3) {
                double distance = Math.hypot(Double.parseDouble(point[0]) - lat, Double.parseDouble(point[1]) - lng);
                if (distance < best) {
                    best = distance;
                    metres = point[2];
                }
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse><status>OK</status><result>"
                + "<location><lat>" + lat + "</lat><lng>" + lng + "</lng></location>"
                + "<elevation>" + metres + "</elevation></result></ElevationResponse>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
