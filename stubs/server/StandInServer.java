/*
 * Stand-in for the outside servers that can't be had here, as one local server on 127.0.0.1, HTTP
 * on port 80 and HTTPS on port 443 (the hosts file beside this folder maps the code's host names to
 * it; the certificate is the javax.net.ssl.keyStore that the build makes and the test JVM trusts):
 * - the news site: /rss.xml?c=<feed> serves stubs/feeds/<feed>.xml, /images/<file> serves
 *   stubs/images/<file>; anything else is 404;
 * - the Torrenix ad server, over HTTPS only: /tagcontainer/s2s-sdk-android.php answers banner HTML
 *   for the siteId, a Celtra creative for the site id "celtra";
 * - the CPI tracker, over HTTPS only: /md.cpi.php records each hit, 201 for one not seen before (by
 *   appId, conversion, device, clickId), 200 for a repeat.
 * Every request's path and query is kept in REQUESTS, newest last.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();
    protected static final Path ROOT = Paths.get("stubs");
    protected static final Set<String> TRACKED = new HashSet<String>();
    protected static HttpServer server;
    protected static HttpsServer secureServer;

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext("/", StandInServer::handle);
            each.setExecutor(Executors.newCachedThreadPool());
            each.start();
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start();
        System.out.println("Stand-in server on 127.0.0.1:80 and :443");
    }

    protected static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        REQUESTS.add(path + "?" + query);
        Map<String, String> params = parse(query);
        if (path.equals("/rss.xml")) {
            sendFile(exchange, ROOT.resolve("feeds").resolve(params.get("c") + ".xml"), "application/rss+xml");
        } else if (path.startsWith("/images/")) {
            sendFile(exchange, ROOT.resolve("images").resolve(path.substring(8)), "image/png");
        } else if (!(exchange instanceof HttpsExchange)) {
            send(exchange, 404, "Not found", "text/plain");
        } else if (path.equals("/tagcontainer/s2s-sdk-android.php")) {
            String siteId = params.get("siteId");
            String creative = "celtra".equals(siteId) ? "celtra-ad" : "torrenix-ad";
            send(exchange, 200, "<div class='" + creative + "'>Anuncio del sitio " + siteId + "</div>", "text/html");
        } else if (path.equals("/md.cpi.php")) {
            String key = params.get("appId") + "|" + params.get("conversion") + "|" + params.get("device") + "|" + params.get("clickId");
            boolean added;
            synchronized (TRACKED) {
                added = TRACKED.add(key);
            }
            send(exchange, added ? 201 : 200, added ? "Created" : "Already recorded", "text/plain");
        } else {
            send(exchange, 404, "Not found", "text/plain");
        }
    }

    protected static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    protected static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (!file.normalize().startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found", "text/plain");
        } else {
            send(exchange, 200, Files.readAllBytes(file), type);
        }
    }

    protected static void send(HttpExchange exchange, int status, String text, String type) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    protected static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
