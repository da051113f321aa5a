// Stand-in for the vendor's servers, which can't be had: the file download server DownloadManager
// fetches list.enc from (GET <download_url><env>/list.enc) and the API server UploadManager sends
// the wrapper's app_output.json to (POST <compile_url>/api/json, gzipped, "Token token=<key>").
// Downloads are served from a folder; each upload is stored, unzipped, in another folder. This
// stand-in holds no accounts, so it refuses every API key (401), as the real server does for an
// unknown one.
//
// Run: java stubs/server/QualityServer.java <port> <files folder> <uploads folder>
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
import java.util.zip.GZIPInputStream;

public class QualityServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path files = Paths.get(args[1]).toAbsolutePath().normalize();
        Path uploads = Files.createDirectories(Paths.get(args[2]));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/json", exchange -> upload(exchange, uploads));
        server.createContext("/", exchange -> download(exchange, files));
        server.start();
        System.out.println("Serving " + files + " and storing uploads in " + uploads + " on http://localhost:" + port);
    }

    private static void download(HttpExchange exchange, Path files) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(files) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
            return;
        }
        System.out.println("GET " + exchange.getRequestURI() + " -> " + file);
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void upload(HttpExchange exchange, Path uploads) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST only");
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        Path stored = uploads.resolve("app_output-" + System.currentTimeMillis() + ".json");
        Files.copy(body, stored);
        System.out.println("POST " + exchange.getRequestURI() + " stored " + stored);

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        reply(exchange, 401, auth == null ? "API key missing" : "Invalid API key");
    }

    private static void reply(HttpExchange exchange, int code, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
