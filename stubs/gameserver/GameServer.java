/*
 * Stand-in for the game's web server (ads JSON and images, recharge config, recharge POST): a JDK-only
 * HTTP server on 127.0.0.1 that serves the files of a folder and keeps the body of each POST by path.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    public final Map<String, String> posts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            byte[] body = new byte[0];
            int code = 404;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                code = 200;
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
