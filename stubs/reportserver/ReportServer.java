package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the log report server, which cannot be reached from here. Written from
 * LogManager.uploadLog's side of the exchange: it takes form POSTs to /report.do on 127.0.0.1,
 * keeps each p it receives, in order, and answers isSuccess true when act is webudbauthsdk and p
 * is non-empty hex.
 */
public class ReportServer {
    private final HttpServer server;
    private final List<String> reports = new ArrayList<String>();

    public ReportServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.do", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            if ("POST".equals(exchange.getRequestMethod())) {
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            String p = form.get("p");
            if (p != null) {
                synchronized (reports) {
                    reports.add(p);
                }
            }
            boolean ok = "webudbauthsdk".equals(form.get("act")) && p != null && p.matches("[0-9A-Fa-f]+");
            byte[] reply = ("{\"isSuccess\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The report URL to give LogManager. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report.do";
    }

    /** Every p received so far, in order. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
