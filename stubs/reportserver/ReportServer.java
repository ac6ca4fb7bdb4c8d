/*
 * Stand-in for the crash-report server that ReportUploader posts to (the real one can't be had
 * here): takes the form at /app/bugreport/interface.php on port 8001, keeps and prints each report,
 * answers 200. It speaks HTTPS with a key for bugreport.example that it makes once with the JDK's
 * keytool (KEY_STORE); a client trusts it by taking that file as its trust store. The app's host
 * name bugreport.example reaches it through a hosts file given to the JVM (-Djdk.net.hosts.file).
 *
 * Run: java stubs/reportserver/ReportServer.java [port]
 */
package reportserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {
    /** Each report received, field by field. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** The server's key and certificate (PKCS12, with PASSWORD), also the clients' trust store. */
    public static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "reportserver.p12");
    public static final String PASSWORD = "reportserver";
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        ReportServer reportServer = new ReportServer();
        reportServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8001);
        System.out.println("report server on port " + reportServer.server.getAddress().getPort() + ", trust store " + KEY_STORE);
    }

    public void start(int port) throws Exception {
        char[] password = PASSWORD.toCharArray();
        if (!KEY_STORE.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "bugreport", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=bugreport.example",
                "-ext", "SAN=dns:bugreport.example", "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                "-storepass", PASSWORD).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool made no key");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = https;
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
