// Stand-in for the ads-sync server, which can't be had here: on 127.0.0.1:PORT it answers
// GET /api/machines/{id}/ads-manifest with the manifest of the files under FOLDER at that moment,
// and GET /files/{path} with that file; anything else is 404.
// Run: java stubs/AdsSyncServer.java PORT FOLDER [RESTART_POLICY]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class AdsSyncServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]).toAbsolutePath().normalize();
        String restartPolicy = args.length > 2 ? args[2] : "none";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith("/files/") ? folder.resolve(path.substring(7)) : null;
            try {
                if (path.matches("/api/machines/[^/]+/ads-manifest")) {
                    send(exchange, 200, manifest(folder, restartPolicy).getBytes(StandardCharsets.UTF_8));
                } else if (file != null && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/api/machines/2601070188/ads-manifest");
    }

    static String manifest(Path folder, String restartPolicy) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        StringBuilder entries = new StringBuilder();
        for (Path file : files) {
            String path = folder.relativize(file).toString().replace('\\', '/');
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            String url = new URI(null, null, "/files/" + path, null).toASCIIString();
            entries.append(entries.length() == 0 ? "" : ",")
                .append("{\"path\":").append(quote(path))
                .append(",\"url\":").append(quote(url))
                .append(",\"sha256\":\"").append(sha256).append("\"}");
        }
        return "{\"restartPolicy\":" + quote(restartPolicy) + ",\"files\":[" + entries + "]}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
