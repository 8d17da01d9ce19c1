package site.dorvero.tv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Stream helpers: stream URL manipulation, the M3U8/TS "other format" fallback,
 *  the resume position store, connectivity probes, error messages and the
 *  external VLC handoff. No Android UI. */
final class Streams {

    /** Connectivity codes returned by probe(). */
    static final int TIMEOUT = -1, OFFLINE = -2;

    /** Player User-Agent. */
    static final String UA = "VLC/3.0.20 LibVLC/3.0.20";

    private static final Pattern XTREAM_LIVE = Pattern.compile(
        "^(https?://[^/]+/(?:live/)?[^/]+/[^/]+/\\d+)\\.(m3u8|ts)$", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the host, "movie" or "series", and the numeric id. The two middle segments and the
     * extension are matched but not kept.
     */
    private static final Pattern VOD = Pattern.compile(
        "^https?://([^/]+)/(movie|series)/[^/]+/[^/]+/(\\d+)\\.[A-Za-z0-9]+$",
        Pattern.CASE_INSENSITIVE);

    private Streams() {}

    /** The other Xtream format (ts ↔ m3u8) for fallback, or null. */
    static String otherFormat(String url) {
        Matcher m = XTREAM_LIVE.matcher(url == null ? "" : url);
        if (!m.matches()) return null;
        // Anything that isn't "ts" here is "m3u8", so ".../42.TS" becomes ".../42.m3u8" and
        // ".../42.m3u8" becomes ".../42.ts".
        return m.group(1) + ("ts".equalsIgnoreCase(m.group(2)) ? ".m3u8" : ".ts");
    }

    /** Switch a stream URL to the named format, or return it unchanged. */
    static String withFormat(String url, String fmt) {
        Matcher m = XTREAM_LIVE.matcher(url == null ? "" : url);
        // fmt is appended as given, without lowercasing or checking it against m3u8/ts.
        return (m.matches() && fmt != null) ? m.group(1) + "." + fmt : url;
    }

    /** "m3u8", "ts", or null when the URL isn't a format-addressable stream. */
    static String formatOf(String url) {
        Matcher m = XTREAM_LIVE.matcher(url == null ? "" : url);
        return m.matches() ? m.group(2).toLowerCase(Locale.US) : null;
    }

    // ── Resume positions ────────────────────────────────────────────────────────

    /** The saved-positions store. */
    private static SharedPreferences pos(Context c) {
        return c.getSharedPreferences("positions", Context.MODE_PRIVATE);
    }

    /** Stable key for saved positions; only VOD URLs have one. */
    static String posKey(String url) {
        Matcher m = VOD.matcher(url == null ? "" : url);
        return m.matches()
                ? m.group(1).toLowerCase(Locale.US) + "/" + m.group(2).toLowerCase(Locale.US)
                        + "/" + m.group(3)
                : null;
    }

    /** Saved resume position in ms (0 when none), from the local store. */
    static long savedPosition(Context c, String url) {
        String key = posKey(url);
        if (key == null) return 0;
        try {
            JSONObject o = new JSONObject(pos(c).getString(key, "{}"));
            // Stored in whole seconds and returned in ms. A negative value, a missing entry or
            // corrupt JSON all give 0.
            return Math.max(0, o.optLong("t", 0)) * 1000L;
        } catch (Exception e) { return 0; }
    }

    /** Save position + duration (ms). Records from 10 s; cleared within the last minute. */
    static void savePosition(Context c, String url, long posMs, long durationMs) {
        String key = posKey(url);
        if (key == null || posMs < 0) return;
        // Integer division truncates, so 59,999 ms is saved as 59 s.
        long sec = posMs / 1000, dur = Math.max(0, durationMs) / 1000;
        // Positions under 10 s are written only when a position already exists, so unwatched
        // titles get no entry but rewinding to the start overwrites an old spot.
        if (sec < 10 && savedPosition(c, url) == 0) return;
        // Inside the last minute of a known duration the position is stored as 0, e.g. dur 3600
        // with sec 3541. An unknown duration (0) never triggers this.
        put(c, key, (dur > 0 && sec > dur - 60) ? 0 : sec, dur);
    }

    /** Drop a position (playback finished). */
    static void clearPosition(Context c, String url, long durationMs) {
        String key = posKey(url);
        // The entry is kept with t=0 rather than removed, and nothing is written when no position
        // was saved.
        if (key != null && savedPosition(c, url) > 0)
            put(c, key, 0, Math.max(0, durationMs) / 1000);
    }

    private static void put(Context c, String key, long t, long d) {
        try {
            JSONObject o = new JSONObject();
            o.put("t", t); o.put("d", d); o.put("at", System.currentTimeMillis());
            SharedPreferences sp = pos(c);
            SharedPreferences.Editor ed = sp.edit().putString(key, o.toString());
            // getAll reads the store as it was before this edit, so the key being saved is left
            // out of the candidates and counted as the pending entry.
            final Map<String, Object> all = new java.util.HashMap<String, Object>(sp.getAll());
            all.remove(key);
            if (all.size() + 1 > 150) {                   // keep the newest 150 entries
                final ArrayList<String> keys = new ArrayList<>(all.keySet());
                // Oldest "at" first. Entries with no readable "at" count as 0 and are trimmed
                // first.
                Collections.sort(keys, (a, b) -> {
                    long ao = at(all.get(a)), bo = at(all.get(b));
                    return ao < bo ? -1 : ao > bo ? 1 : 0;
                });
                // Example: 155 entries, the one being saved included, drop the 5 oldest.
                for (int i = 0; i < keys.size() + 1 - 150; i++) ed.remove(keys.get(i));
            }
            // Asynchronous write. Any failure above is swallowed, so a save is simply lost.
            ed.apply();
        } catch (Exception ignored) {}
    }

    private static long at(Object v) {
        // String.valueOf lets non-string values through to the parser, which then fails and yields
        // 0.
        try { return new JSONObject(String.valueOf(v)).optLong("at", 0); }
        catch (Exception e) { return 0; }
    }

    /** All saved positions as a JSON string. */
    static String allPositions(Context c) {
        try {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, ?> e : pos(c).getAll().entrySet())
                out.put(e.getKey(), new JSONObject(String.valueOf(e.getValue())));
            return out.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ── Formatting + connectivity ───────────────────────────────────────────────

    /** h:mm:ss / m:ss from milliseconds. */
    static String clock(long ms) {
        // Negative input clamps to 0. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
        long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                     : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** Cheap HTTP probe with the player UA: requests one byte and follows up to
     *  6 redirects by hand. Returns the status code, TIMEOUT on a timeout,
     *  OFFLINE on any other failure, or 200 when the redirects don't end.
     *  Blocking (call off the main thread). */
    static int probe(String url) {
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so every hop carries the UA and Range headers.
                // HttpURLConnection also won't follow http↔https redirects by itself.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", UA);
                // Servers may answer 206 instead of 200; both are 2xx.
                conn.setRequestProperty("Range", "bytes=0-0");
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    // A 3xx without Location, e.g. 304, is returned as the result.
                    if (loc == null || loc.length() == 0) return code;
                    // Resolves a relative Location against the current URL.
                    url = new URL(new URL(url), loc).toString();
                    continue;
                }
                return code;
            } catch (SocketTimeoutException ste) {
                return TIMEOUT;                          // slow, not dead
            } catch (UnknownHostException | ConnectException e) {
                return OFFLINE;
            } catch (Exception e) {
                // A malformed URL also ends up as OFFLINE.
                return OFFLINE;
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
        return 200;                                       // too many redirects: let the player try
    }

    /** Plain-language reason for a bad probe; null when there is nothing to report. */
    static String probeMessage(int code, boolean vod, int attempts) {
        if (code == 401) return "Sign-in failed for this stream.\n"
                + "The username or password is wrong, or the subscription has ended.";
        if (code == 403) return "The server refused this stream.\n"
                + "The subscription may have ended, or too many devices are using this account.";
        if (code == 404 || code == 410) return vod
                ? "This video was removed from the server." : "This channel is offline right now.";
        // This check must stay before the >= 500 check so 509 gets the devices message. TIMEOUT
        // and OFFLINE are negative and never reach that check.
        if (code == 509 || code == 429 || code == 456 || code == 458)
            return "Too many devices are watching on this account right now.\n"
                 + "Stop watching on another device and try again.";
        if (code == TIMEOUT) return "The TV server is not answering.\nTry again in a moment.";
        if (code == OFFLINE) return "No internet connection.\nCheck your network and try again.";
        if (code >= 500) return "The TV server has a problem right now.\nTry again in a few minutes.";
        // A reachable stream is reported only after 3 failed attempts. Other codes, such as 3xx or
        // an unlisted 4xx, give null.
        if (code >= 200 && code < 300 && attempts >= 3)
            return "This stream is reachable but won't play here.\nTry the other player.";
        return null;
    }

    // ── External player ─────────────────────────────────────────────────────────

    /** True on Amazon Fire TV devices. */
    static boolean isFireTv(Context c) {
        try { return c.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"); }
        catch (Exception e) { return false; }
    }

    static boolean hasPackage(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException nf) { return false; }
    }

    /** Hand the stream to the VLC app ("org.videolan.vlc"). No app → store page:
     *  Amazon on Fire TV, Google elsewhere. */
    static boolean openInVlcApp(Context c, String url, String title) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Pinning the package skips the chooser, so a missing VLC throws
        // ActivityNotFoundException.
        i.setPackage("org.videolan.vlc");
        i.setDataAndType(Uri.parse(url), "video/*");
        i.putExtra("title", title);
        try { c.startActivity(i); return true; }
        catch (ActivityNotFoundException notInstalled) {
            // The store app scheme is tried first and the web store page second.
            String[] refs = isFireTv(c)
                    ? new String[]{"amzn://apps/android?p=org.videolan.vlc",
                                   "https://www.amazon.com/gp/mas/dl/android?p=org.videolan.vlc"}
                    : new String[]{"market://details?id=org.videolan.vlc",
                                   "https://play.google.com/store/apps/details?id=org.videolan.vlc"};
            for (String ref : refs) {
                // true means a store page opened, not that playback started.
                try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ref))); return true; }
                catch (Exception ignored) {}
            }
            return false;
        } catch (Exception e) { return false; }
    }
}
