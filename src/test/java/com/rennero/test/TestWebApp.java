package com.rennero.test;

import com.rennero.stubs.SamServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web program as mvn jetty:run starts it: src/main/webapp at /WebReporter in an embedded Jetty 9.4,
 * on the test database, started once per JVM on a free port. The SAM stand-in is started with it, and the
 * project_properties that point at SAM (127.0.0.1:8686 in data.sql) point at the stand-in before the start.
 */
public final class TestWebApp {

    private static Server server;
    private static String base;
    private static SamServer sam;

    private TestWebApp() {
    }

    /** Starts the web program (once) and returns its base address, e.g. http://127.0.0.1:PORT/WebReporter. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            TestDb.init();
            // Port 0 takes any free port; it is started first so its url is known to the update
            // below.
            sam = SamServer.start(0);
            // Only values that begin with the address from data.sql change; REPLACE keeps the rest
            // of each.
            TestDb.exec("UPDATE project_properties SET prop_value = REPLACE(prop_value, 'http://127.0.0.1:8686', '"
                    + sam.url() + "') WHERE prop_value LIKE 'http://127.0.0.1:8686%'");
            server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            WebAppContext context = new WebAppContext("src/main/webapp", "/WebReporter");
            // Parent-first loading makes the program use the test classpath's classes, the same
            // ones the tests see.
            context.setParentLoaderPriority(true);
            // A failed start throws here rather than leaving the context unavailable.
            context.setThrowUnavailableOnStartupException(true);
            server.setHandler(context);
            server.start();
            // No port was set, so the port is known only after start.
            base = "http://127.0.0.1:" + connector.getLocalPort() + "/WebReporter";
        }
        return base;
    }

    /** Serves the web program on 127.0.0.1:port too, until the returned handle is closed. */
    public static synchronized AutoCloseable listen(int port) throws Exception {
        start();
        // An added connector on a fixed port; it needs the started server, and closing the handle
        // stops and removes it.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        connector.start();
        return () -> {
            connector.stop();
            server.removeConnector(connector);
        };
    }

    /** The SAM stand-in the web program talks to. */
    public static SamServer sam() throws Exception {
        start();
        return sam;
    }

    /** Sends a request to the web program; body may be null. Headers come as name, value pairs. */
    public static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(start() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // An odd number of header strings throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
