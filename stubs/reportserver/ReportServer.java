/*
 * Stand-in for the crash-report server that ReportUploader posts to (the real one can't be had
 * here): takes the form at /app/bugreport/interface.php on port 8001, keeps and prints each report,
 * answers 200. The app's host name bugreport.example reaches it through a hosts file given to the
 * JVM (-Djdk.net.hosts.file).
 *
 * Run: java stubs/reportserver/ReportServer.java [port]
 */
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportServer {
    /** Each report received, field by field. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = new ReportServer();
        reportServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8001);
        System.out.println("report server on port " + reportServer.server.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/bugreport/interface.php", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> report = parse(read(exchange.getRequestBody()));
                reports.add(report);
                report.forEach((key, value) -> System.out.println(key + ": " + value));
                status = 200;
            }
            byte[] body = (status == 200 ? "received" : "POST only").getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
