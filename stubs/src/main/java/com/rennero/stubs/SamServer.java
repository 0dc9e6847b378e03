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
 * Stand-in for SAM, the maker's licence and analytics server, which cannot be had here. It runs on
 * 127.0.0.1 and keeps every request it is sent (see {@link #requests(String)}). It sells nothing:
 * - a licence, an OTP or an add-on look-up is always refused ("unpaid"): POST .../addonActivation.php
 *   (purpose validate_otp, regenerate_otp) and GET .../addon_license.php answer status failure, error_code M001;
 * - GET .../prepaidLicense.php lists no prepaid orders: {"data":[]};
 * - GET .../get_root_order.php and .../get_uuid_for_orderno.php know no order: status failure;
 * - the status and analytics posts (.../wr_installation_status.php, .../addon_analytics.php,
 *   .../customer_db_details.php, .../employee_sync.php) are accepted: status success.
 * Start: SamServer [port] (default 8686); project_properties SAM_URL = http://127.0.0.1:PORT,
 * ECOMMERCE_SAM_URL = http://127.0.0.1:PORT/license_module/addonActivation.php?req=plugin.
 */
public class SamServer {

    /** A request SAM was sent: method, path with its query, body. */
    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final String UNPAID = "{\"status\":\"failure\",\"error_code\":\"M001\",\"message\":\"The licence is not bought\"}";
    private static final String[] ACCEPTED = { "wr_installation_status.php", "addon_analytics.php",
            "customer_db_details.php", "employee_sync.php" };

    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private HttpServer server;

    /** Starts the stand-in on 127.0.0.1:port (0 for any free port). */
    public static SamServer start(int port) throws IOException {
        SamServer sam = new SamServer();
        sam.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sam.server.createContext("/", exchange -> sam.answer(exchange));
        sam.server.start();
        return sam;
    }

    public static void main(String[] args) throws IOException {
        SamServer sam = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("SAM stand-in on " + sam.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests whose path contains the given text ("" for all), oldest first. */
    public List<Request> requests(String pathPart) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests) {
            if (r.path.contains(pathPart)) {
                found.add(r);
            }
        }
        return found;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), path, body));
        String file = exchange.getRequestURI().getPath();
        file = file.substring(file.lastIndexOf('/') + 1);
        int code = 200;
        String answer;
        if (file.equals("addonActivation.php") || file.equals("addon_license.php")) {
            answer = UNPAID;
        } else if (file.equals("prepaidLicense.php")) {
            answer = "{\"data\":[]}";
        } else if (file.equals("get_root_order.php") || file.equals("get_uuid_for_orderno.php")) {
            answer = "{\"status\":\"failure\",\"message\":\"No such order\"}";
        } else if (List.of(ACCEPTED).contains(file) && "POST".equals(exchange.getRequestMethod())) {
            answer = "{\"status\":\"success\"}";
        } else {
            code = 404;
            answer = "{\"status\":\"failure\",\"message\":\"Unknown request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
