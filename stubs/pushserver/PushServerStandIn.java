// Stand-in for the push platform's server, which can't be had: it takes the action hits that
// ConnectionManager posts, keeps them in `hits` for a caller in the same JVM, prints them and answers OK.
// Run by itself: java pushserver.PushServerStandIn <port>
package pushserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServerStandIn {
    public static final BlockingQueue<String> hits = new LinkedBlockingQueue<>();

    /**
     * @return the started server; its port is the one given, or a free one for 0
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/action", exchange -> {
            String hit = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("action hit: " + hit);
            hits.add(hit);
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("push server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
