/*
 * Stand-in for the site (streamhub.example) and its games API (games.example, games-api.example),
 * which can't be had here: an HTTPS server on 127.0.0.1:443 with the self-signed certificate the
 * build makes (target/site.p12). The JVM reaches it under the site's names through a hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) and trusts it through target/trust.p12.
 * /app/... is served from a folder of shell files; /app/api.php?action=games&date=YYYYMMDD
 * [&leagues=a,b] is computed from a games JSON file ({"games":[...]}), read on every request.
 */
package site.dorvero.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteServer {
    private final HttpsServer server;

    /** Serves shell files from root (root/app/index.html is /app/) and games from the games file. */
    public SiteServer(final File root, final File games) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/site.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                try {
                    String path = ex.getRequestURI().getPath();
                    if (path.equals("/app/api.php")) {
                        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                        if (!"games".equals(q.get("action")) || q.get("date") == null) { send(ex, 400, "text/plain", new byte[0]); return; }
                        send(ex, 200, "application/json", games(games, q.get("date"), q.get("leagues")).getBytes("UTF-8"));
                        return;
                    }
                    if (path.endsWith("/")) path += "index.html";
                    File f = new File(root, path);
                    if (path.contains("..") || !f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
                    send(ex, 200, type(path), Files.readAllBytes(f.toPath()));
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    /** {"games":[...]} holding the games whose start falls on that New York date, of the named
     *  leagues only when leagues is given. */
    static String games(File file, String date, String leagues) throws Exception {
        JSONArray all = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("games");
        List<String> only = leagues == null ? null : Arrays.asList(leagues.split(","));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            String day = OffsetDateTime.parse(g.getString("start")).atZoneSameInstant(ZoneId.of("America/New_York"))
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            if (day.equals(date) && (only == null || only.contains(g.optString("league")))) out.put(g);
        }
        return new JSONObject().put("games", out).toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static String type(String path) {
        return path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "application/javascript"
                : path.endsWith(".css") ? "text/css" : "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
