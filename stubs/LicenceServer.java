// Stand-in for the licence server (the real one cannot be had here and is not rebuilt): refuses every key.
// Run: java stubs/LicenceServer.java <port>
// The agent finds it through -Dlicense.server.url=http://127.0.0.1:<port>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " Agent-version: " + exchange.getRequestHeaders().getFirst("Agent-version"));
            byte[] body = "Licence key refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in on http://127.0.0.1:" + args[0]);
    }
}
