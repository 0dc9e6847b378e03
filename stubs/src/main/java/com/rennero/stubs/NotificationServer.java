package com.rennero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's notification service (project property NS_URL), which cannot be had here: the
 * e-commerce order handlers post a message for the shop's staff to NS_URL/projects/mqnotifications with the
 * header X-PROJECT-AUTH-TOKEN (NS_TOKEN). It runs on 127.0.0.1, accepts those posts (200) and keeps them,
 * with their token, for inspection (see {@link #messages()}); anything else is 404.
 * Start: NotificationServer [port] (default 8687); project_properties NS_URL = http://127.0.0.1:PORT.
 */
public class NotificationServer {

    private static final String PATH = "/projects/mqnotifications";

    /** A message the service was sent: its token and body (JSON). */
    public static class Message {
        public final String token;
        public final String body;

        Message(String token, String body) {
            this.token = token;
            this.body = body;
        }

        public String toString() {
            return token + " " + body;
        }
    }

    private final List<Message> messages = new CopyOnWriteArrayList<Message>();
    private HttpServer server;

    /** Starts the stand-in on 127.0.0.1:port (0 for any free port). */
    public static NotificationServer start(int port) throws IOException {
        NotificationServer ns = new NotificationServer();
        ns.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ns.server.createContext("/", exchange -> ns.answer(exchange));
        ns.server.start();
        return ns;
    }

    public static void main(String[] args) throws IOException {
        NotificationServer ns = start(args.length > 0 ? Integer.parseInt(args[0]) : 8687);
        System.out.println("Notification service stand-in on " + ns.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The messages accepted so far, oldest first. */
    public List<Message> messages() {
        return new ArrayList<Message>(messages);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 404;
        String answer = "{\"status\":\"failure\",\"message\":\"Unknown request\"}";
        if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
            messages.add(new Message(exchange.getRequestHeaders().getFirst("X-PROJECT-AUTH-TOKEN"), body));
            code = 200;
            answer = "{\"status\":\"success\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
