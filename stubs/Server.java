/*
 * Stand-in for SplitBox's licence, log and update server (License.API), for runs and tests on
 * this machine. Start it from the repository root: java stubs/Server.java [port] (default 8787),
 * and point the app at it with -Dsplitbox.api=http://127.0.0.1:8787.
 *
 * The licence paths always refuse and sign nothing. POST /v1/logs does the real work: the gzip
 * body is stored as stubs/logs/<code>.gz with its headers in <code>.txt, and <code> is answered.
 * GET /v1/update answers from stubs/release.json (version_code, version_name, url, notes), or
 * {"none":true} when that file is missing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class Server {
    static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/v1/activate", x -> answer(x, 403, "{\"error\":\"code_invalid\"}"));
        s.createContext("/v1/trial", x -> answer(x, 403, "{\"error\":\"trial_used\"}"));
        s.createContext("/v1/verify", x -> answer(x, 403, "{\"error\":\"code_invalid\"}"));
        s.createContext("/v1/logs", Server::logs);
        s.createContext("/v1/update", x -> {
            Path f = DIR.resolve("release.json");
            answer(x, 200, Files.exists(f) ? Files.readString(f) : "{\"none\":true}");
        });
        s.start();
        System.out.println("SplitBox stand-in server on http://127.0.0.1:" + port);
    }

    static void logs(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) { answer(x, 405, "{\"error\":\"method\"}"); return; }
        byte[] body = x.getRequestBody().readAllBytes();
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        Path dir = Files.createDirectories(DIR.resolve("logs"));
        Files.write(dir.resolve(code + ".gz"), body);
        Files.writeString(dir.resolve(code + ".txt"),
                "X-Device: " + x.getRequestHeaders().getFirst("X-Device") + "\nX-App: "
                        + x.getRequestHeaders().getFirst("X-App") + "\nBytes: " + body.length + "\n");
        answer(x, 200, "{\"code\":\"" + code + "\"}");
    }

    static void answer(HttpExchange x, int status, String json) throws IOException {
        x.getRequestBody().readAllBytes();
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
