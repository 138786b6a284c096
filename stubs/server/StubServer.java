// Stand-in for the plugin marketplace, update feed and licence server used by the program's tests and tries:
// serves the files of a data folder on 127.0.0.1 and refuses every licence request.
// Run: java stubs/server/StubServer.java PORT DATA_DIR   (PORT 0 picks a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class StubServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java StubServer.java PORT DATA_DIR");
            System.exit(2);
        }
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> handle(ex, root));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub server listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex, Path root) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String type = "text/plain; charset=utf-8";
        int status = 200;
        byte[] body;
        if (path.equals("/license") || path.startsWith("/license/")) {
            status = 403;
            body = text("Licence refused: this licence server stand-in accepts no key.");
        } else if (Arrays.asList(path.split("/")).contains("..")) {
            status = 403;
            body = text("forbidden");
        } else if (!ex.getRequestMethod().equals("GET")) {
            status = 405;
            body = text("method not allowed");
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                status = 404;
                body = text("not found");
            } else {
                body = Files.readAllBytes(file);
                if (!path.endsWith(".txt") && !path.endsWith(".properties")) type = "application/octet-stream";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
