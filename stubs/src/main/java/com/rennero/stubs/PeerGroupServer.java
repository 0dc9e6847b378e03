package com.rennero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PeerGroup relay (PeerGroupDNS), an outside server that cannot be had here. It answers
 * the multipart posts of CmnlUtil and FileDownload on 127.0.0.1:
 * /PeerGroupDNS/RegisterIP registers a peer (REGISTER) and tells a registered peer's address (LOOKUP);
 * /PeerGroupDNS/download lists the files of its folder (UPLOADID 0), sends one (UPLOADID n) and, on
 * STATUS=Completed, moves it to the folder's "done" subfolder.
 * Start: PeerGroupServer [port [folder]] (defaults 8585, target/peergroup).
 */
public class PeerGroupServer {

    /** identity: { IP, PORT, LICNO, CONTEXT_PATH } */
    private final Map<String, String[]> peers = new ConcurrentHashMap<String, String[]>();
    private final Map<String, Integer> uploadIds = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger lastUploadId = new AtomicInteger();
    private final File folder;

    private PeerGroupServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        PeerGroupServer relay = new PeerGroupServer(folder);
        new File(folder, "done").mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PeerGroupDNS/RegisterIP", exchange -> relay.register(exchange));
        server.createContext("/PeerGroupDNS/download", exchange -> relay.download(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        File folder = new File(args.length > 1 ? args[1] : "target/peergroup");
        start(port, folder);
        System.out.println("PeerGroup stand-in on 127.0.0.1:" + port + ", files of " + folder.getAbsolutePath());
    }

    private void register(HttpExchange exchange) throws IOException {
        String xml = parts(exchange).getOrDefault("XMLCONTENT", "");
        String answer;
        if (xml.contains("<REGISTER>")) {
            String identity = tag(xml, "IDENTITY");
            if (identity.isEmpty()) {
                answer = "Invalid Identity";
            } else {
                peers.put(identity, new String[] { tag(xml, "IP"), tag(xml, "PORT"), tag(xml, "LICNO"), tag(xml, "CONTEXT_PATH") });
                answer = "200  IP Address registered successfully";
            }
        } else if (xml.contains("<LOOKUP>")) {
            String ownLicNo = tag(xml, "LICNO");
            String[] peer = peers.get(tag(xml, "REQUIRED"));
            String requiredLicNo = tag(xml, "REQUIRED_LICNO");
            if (ownLicNo.isEmpty() || peers.values().stream().noneMatch(p -> ownLicNo.equals(p[2]))) {
                answer = "Either your license number not yet registered or expired";
            } else if (peer == null || (!requiredLicNo.isEmpty() && !requiredLicNo.equals(peer[2]))) {
                answer = "Either requested phone no not registered or license number mismatch";
            } else {
                answer = "<XML><IP>" + peer[0] + "</IP><PORT>" + peer[1] + "</PORT><LIC_NO>" + peer[2]
                        + "</LIC_NO><CONTEXT_PATH>" + peer[3] + "</CONTEXT_PATH></XML>";
            }
        } else {
            answer = "Invalid request";
        }
        send(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> parts = parts(exchange);
        String uploadId = parts.getOrDefault("UPLOADID", "0");
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        if (parts.getOrDefault("SRC_IDENTITY", "").isEmpty()) {
            send(exchange, "Invalid Identity".getBytes(StandardCharsets.UTF_8));
        } else if ("0".equals(uploadId)) {
            StringBuilder list = new StringBuilder("<filelist>");
            for (File f : files) {
                int id = uploadIds.computeIfAbsent(f.getName(), name -> lastUploadId.incrementAndGet());
                list.append("<file><filename>").append(f.getName()).append("</filename><uploadid>").append(id)
                        .append("</uploadid></file>");
            }
            String answer = files.length == 0 ? "No pending files" : list.append("</filelist>").toString();
            send(exchange, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            File file = Arrays.stream(files).filter(f -> uploadId.equals(String.valueOf(uploadIds.get(f.getName()))))
                    .findFirst().orElse(null);
            if (file == null) {
                send(exchange, "Invalid upload id".getBytes(StandardCharsets.UTF_8));
            } else if ("Completed".equals(parts.get("STATUS"))) {
                Files.move(file.toPath(), new File(new File(folder, "done"), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                send(exchange, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (parts.containsKey("STATUS")) {
                send(exchange, "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** The fields of a multipart/form-data post. */
    private static Map<String, String> parts(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (b < 0) {
            return parts;
        }
        for (String part : body.split("--" + type.substring(b + 9).replace("\"", ""))) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name >= 0 && start > name) {
                String value = part.substring(start + 4);
                value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private static String tag(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        return start >= 0 && end > start ? xml.substring(start + tag.length() + 2, end).trim() : "";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
