package site.dorvero.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves the web app's files to the WebView. GET requests for /app/... on
 *  HOST are answered here: from the server when it is reachable, else from a
 *  local cache, else from the bundled assets. sw.js is always answered with
 *  the bundled sw-off.js, and the games feed of api.php is cached for offline use. */
final class WebCache {
    /**
     * Differs from Streams.UA, which is used for stream probes.
     */
    static final String UA = "DinoSportsApp/2.2 (Android)";
    static final String ORIGIN = "https://" + MainActivity.SITE_HOST;
    static final String HOST = MainActivity.SITE_HOST;

    /** Shell files answered from server, cache or bundle. */
    private static final Set<String> SHELL = new HashSet<>(Arrays.asList(
        "index.html", "app.js", "app.css", "manifest.webmanifest", "flag.svg",
        "icons/apple-touch-icon.png", "icons/icon-192.png", "icons/icon-512.png",
        "icons/maskable-512.png", "tv/index.html", "tv/tv.js", "tv/tv.css",
        "tv/qrcode.js"));

    /** Told when the server turns unreachable or reachable again. */
    interface Listener { void onOffline(boolean offline); }
    static volatile Listener listener;
    /**
     * null until the first reading, so the first setOffline call always notifies.
     */
    private static volatile Boolean offline = null;          // last reading
    private static Set<String> bundled;
    private static volatile boolean cleaned = false;

    private WebCache() {}

    /** Once per app version: clear the cached web shell left by an older release. */
    static void init(Context ctx) {
        try {
            int ver = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
            SharedPreferences p = ctx.getSharedPreferences("webcache", Context.MODE_PRIVATE);
            // The default of -1 makes the first run also clear. Only files directly under "web"
            // are deleted.
            if (p.getInt("ver", -1) != ver) {
                File[] old = new File(ctx.getFilesDir(), "web").listFiles();
                if (old != null) for (int i = 0; i < old.length; i++) old[i].delete();
                p.edit().putInt("ver", ver).apply();     // the games cache stays
            }
        } catch (Throwable ignored) {}
    }

    /** Intercept a request, or null to let it load normally. */
    static WebResourceResponse intercept(Context ctx, Uri u, String method) {
        try {
            // Non-GET requests and unmatched URLs return null so the WebView loads them itself.
            if (u == null || method == null || !"GET".equalsIgnoreCase(method)) return null;
            if ("https".equalsIgnoreCase(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost())) {
                String p = u.getPath();
                if (p == null || !p.startsWith("/app/")) return null;
                // Strips "/app/", so "/app/" alone becomes "" and is served as index.html.
                String name = p.substring(5);

                // The service worker is replaced by the bundled one that switches it off.
                if (name.equals("sw.js"))
                    return response("application/javascript", asset(ctx, "web/sw-off.js"));

                if (name.equals("api.php")) {
                    // Only the games feed is cached; other actions pass through live.
                    if ("games".equals(u.getQueryParameter("action")))
                        return games(ctx, u);
                    return null;
                }

                // "tv/" becomes "tv/index.html".
                if (name.length() == 0 || name.endsWith("/")) name += "index.html";
                if (!SHELL.contains(name)) return null;
                return shell(ctx, u, name);
            }

            return null;
        } catch (Throwable ignored) {
            return null;                                    // never break loading
        }
    }

    /** "app.js?v=6" (for the given script base name) -> 6; -1 when absent. */
    static int scriptVer(byte[] b, String base) {
        if (b == null) return -1;
        Matcher m = Pattern
                .compile(base + "\\.js\\?v=(\\d+)").matcher(new String(b));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** One shell file. HTML pages are fetched fresh from the server first and
     *  used unless they reference an older script version than the bundle; other
     *  files come from the cache, the bundle, or the server in that order. */
    private static WebResourceResponse shell(Context ctx, Uri u, String name) {
        boolean html = name.endsWith(".html");
        String q = u.getEncodedQuery();
        // HTML is keyed without its query. Other files keep the query, so "app.js?v=6" and
        // "app.js?v=7" are cached apart, and bundle.txt lines must match this key.
        String key = html ? name : name + (q == null ? "" : "?" + q);
        String mime = mime(name);
        File cached = file(ctx, "web", key);

        if (html) {                                         // freshness-gated HTML
            // Pages are fetched by directory, e.g. "/app/?app=<ms>" or "/app/tv/?app=<ms>". The
            // timestamp makes each URL unique.
            String path = name.equals("index.html") ? "" : name.equals("tv/index.html") ? "tv/" : name;
            byte[] server = download(ORIGIN + "/app/" + path + "?app=" + System.currentTimeMillis(), 3000, 4000);
            // The body must be over 200 bytes with "<html" in its first 600 bytes. Anything else
            // counts as no answer but does not mark the app offline.
            if (isPage(server)) {
                setOffline(false);
                if (!olderThanBundled(ctx, name, server)) { write(cached, server); return response(mime, server); }
            }
            // server has nothing current → the current cache if any, else the bundle
        }
        if (cached.isFile()) {
            byte[] c = read(cached);
            // A cached page older than the bundle is deleted so it is not served again.
            if (c != null && html && olderThanBundled(ctx, name, c)) {
                cached.delete(); c = null;                  // cached copy older than the bundle
            }
            if (c != null) return response(mime, c);
        }
        // HTML never reaches the download below. Non-HTML listed in bundle.txt is served from
        // assets without the network.
        if (html || bundledKeys(ctx).contains(key))
            return response(mime, asset(ctx, "web/" + name));
        // 8 s connect and 13 s read.
        byte[] s = download(ORIGIN + "/app/" + name + (q == null ? "" : "?" + q), 8000);
        if (s != null) { write(cached, s); return response(mime, s); }
        // A missing asset gives a null response, and the WebView then loads the URL normally.
        return response(mime, asset(ctx, "web/" + name));   // offline floor
    }

    /** True when the bundled page pins a script version and the given page
     *  references an older one (or none). */
    static boolean olderThanBundled(Context ctx, String name, byte[] html) {
        String f = name.startsWith("tv/") ? "tv" : "app";
        int b = scriptVer(asset(ctx, "web/" + name), f), h = scriptVer(html, f);
        // A bundle with no version never makes a page older. A page with no version (-1) is older
        // whenever the bundle has one.
        return b > 0 && h < b;
    }

    private static boolean isPage(byte[] b) {
        return b != null && b.length > 200 && new String(b, 0, Math.min(b.length, 600))
                .toLowerCase(Locale.US).contains("<html");
    }

    /**
     * Loaded once per process and never reread.
     */
    private static synchronized Set<String> bundledKeys(Context ctx) {
        if (bundled == null) {
            bundled = new HashSet<>();
            byte[] b = asset(ctx, "web/bundle.txt");
            if (b != null) for (String l : new String(b).split("\n"))
                if (l.trim().length() > 0) bundled.add(l.trim());
        }
        return bundled;
    }

    /** Games feed (api.php?action=games): live when reachable, else the last
     *  cached answer for the same query. */
    private static WebResourceResponse games(Context ctx, Uri u) {
        // The same query always maps to the same file. A missing query hashes "".
        File cached = file(ctx, "games", "g_" + hash(u.getEncodedQuery() == null ? "" : u.getEncodedQuery()));
        byte[] live = download(u.toString(), 10000);
        // Only bodies starting with '{' count as live. Anything else, including a 200 that isn't
        // an object, is treated like no answer.
        if (live != null && live.length > 1 && live[0] == '{') { // only cache JSON objects
            write(cached, live);
            cleanOld(ctx);
            setOffline(false);
            return response("application/json", live);
        }
        // This also reports offline when the server answered with something that isn't a JSON
        // object.
        setOffline(true);                                    // server unreachable
        if (cached.isFile()) { byte[] c = read(cached); if (c != null) return response("application/json", c); }
        return null;                                         // never cached: plain failure
    }

    /** Delete cached games answers older than four days. */
    private static void cleanOld(Context ctx) {
        // Runs only after a successful live fetch, and at most once per process.
        if (cleaned) return;                                 // once per process
        cleaned = true;
        File[] files = new File(ctx.getFilesDir(), "games").listFiles();
        // Four days is 345,600,000 ms.
        long drop = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].lastModified() < drop) files[i].delete();
    }

    private static void setOffline(boolean now) {
        Boolean prev = offline; offline = now;
        Listener l = listener;
        // Fires only on a change, or on the first reading.
        if (l != null && (prev == null || prev.booleanValue() != now)) l.onOffline(now);
    }

    /** Blocking GET; null on any failure or non-200. */
    static byte[] download(String url, int connect) { return download(url, connect, connect + 5000); }

    static byte[] download(String url, int connect, int read) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(connect); c.setReadTimeout(read);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", UA);
            // Any other code, including 206 and 304, gives null.
            if (c.getResponseCode() != 200) return null;
            // Bodies over 6 MiB throw and give null.
            return readAll(c.getInputStream(), 6 * 1024 * 1024);
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    private static WebResourceResponse response(String mime, byte[] body) {
        if (body == null) return null;
        Map<String, String> h = new HashMap<String, String>();
        // Asks the WebView not to store its own copy.
        h.put("Cache-Control", "no-store");
        // No charset is set for images.
        return new WebResourceResponse(mime, mime.startsWith("image/") ? null : "UTF-8",
                200, "OK", h, new ByteArrayInputStream(body));
    }

    static String mime(String n) {
        return n.endsWith(".html") ? "text/html"
             : n.endsWith(".js") ? "application/javascript"
             : n.endsWith(".css") ? "text/css"
             : n.endsWith(".png") ? "image/png"
             : n.endsWith(".svg") ? "image/svg+xml"
             : n.endsWith(".webmanifest") ? "application/manifest+json"
             : "application/octet-stream";
    }

    private static File file(Context ctx, String sub, String key) {
        File d = new File(ctx.getFilesDir(), sub);
        if (!d.isDirectory()) d.mkdirs();
        // Unsafe characters become "_", e.g. "tv/tv.js?v=6" becomes "tv_tv.js_v_6".
        return new File(d, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Bundled asset bytes; null when absent. */
    static byte[] asset(Context ctx, String path) {
        try { return readAll(ctx.getAssets().open(path), 8 * 1024 * 1024); }
        catch (Throwable t) { return null; }
    }

    private static byte[] read(File f) {
        try { return readAll(new FileInputStream(f), 8 * 1024 * 1024); }
        catch (Throwable t) { return null; }
    }

    /** Atomic-ish write: rename so readers never see a partial file. */
    private static void write(File f, byte[] body) {
        File tmp = new File(f.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(body); } finally { out.close(); }
            // If the rename fails, the temp file is dropped and the old file stays.
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Throwable t) { tmp.delete(); }
    }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size check runs after each chunk, so reading stops as soon as the total passes
            // cap.
            while ((n = in.read(buf)) > 0) { b.write(buf, 0, n); if (b.size() > cap) throw new IOException("too large"); }
            return b.toByteArray();
        } finally { in.close(); }
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The first 12 digest bytes give a 24-character hex name.
            for (int i = 0; i < 12; i++) sb.append(String.format(Locale.US, "%02x", d[i]));
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString(s.hashCode()); }
    }
}
