/*
 * Paints a home-screen widget with up to four text rows describing the current day's games.
 * onUpdate and refreshAsync both run update on a background thread. update tries the network first
 * and saves a successful result to a cache file tagged with the day key. If the fetch fails it
 * falls back to that file, then passes the array to render. render looks up the layout and view
 * ids by resource name, fills the rows from lines, sets the footer and tap target, and pushes the
 * views to every placed instance.
 */
package site.dorvero.tv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A home-screen widget showing that day's games (status, score, start
 *  time), ordered live first then upcoming then finished, with the
 *  user's favourite teams pinned to the top. Data is fetched over HTTPS and
 *  cached so the widget still shows today's games without network. */
public class GamesWidget extends AppWidgetProvider {

    /** Number of game rows the layout shows. */
    private static final int LINES = 4;

    /**
     * The ids argument is not used, because render updates every instance through the provider's
     * ComponentName.
     */
    @Override public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Network off the AppWidgetManager binder thread; goAsync keeps the receiver
        // alive long enough for the fetch.
        final BroadcastReceiver.PendingResult pr = goAsync();
        // The application context is used because the thread outlives this receiver call.
        final Context c = context.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            // pr.finish sits in finally so the async broadcast is always completed, even when
            // update throws. Errors are swallowed, and the widget keeps whatever it showed before.
            try { update(c); } catch (Throwable ignored) { } finally { pr.finish(); }
        }}).start();
    }

    /**
     * Returns true only when at least one instance of this provider is placed. Any failure counts
     * as none, so callers skip the fetch.
     */
    static boolean any(Context c) {
        try {
            int[] ids = AppWidgetManager.getInstance(c)
                    .getAppWidgetIds(new ComponentName(c, GamesWidget.class));
            return ids != null && ids.length > 0;
        } catch (Throwable t) { return false; }
    }

    /** Re-fetch and repaint in the background, if any widget is placed. */
    static void refreshAsync(Context c) {
        final Context appc = c.getApplicationContext();
        // Unlike onUpdate there is no goAsync here, and the placement check runs before a thread
        // is started.
        if (!any(appc)) return;
        new Thread(new Runnable() { public void run() {
            try { update(appc); } catch (Throwable ignored) { }
        }}).start();
    }

    static void update(Context c) {
        // Checked again because update is also called directly, not only through the async entry
        // points.
        if (!any(c)) return;
        File cache = new File(c.getFilesDir(), "widget.json");
        // The same day key builds the request and tags the cache, so a cache from another day is
        // never shown.
        String day = Notifier.ymd(System.currentTimeMillis());
        JSONArray games = null;
        long updatedAt = 0;
        boolean fresh = false;

        try { // network first
            byte[] b = WebCache.download("https://games-api.example/app/api.php?action=games&date=" + day, 12000);
            if (b != null) {
                // Only a response whose top-level object holds a "games" array counts as fresh.
                // Any other reply leaves fresh false, so the cached copy is tried instead.
                JSONArray g = new JSONObject(new String(b, "UTF-8")).optJSONArray("games");
                if (g != null) {
                    games = g; updatedAt = System.currentTimeMillis(); fresh = true;
                    JSONObject out = new JSONObject();
                    out.put("day", day); out.put("at", updatedAt); out.put("games", g);
                    // The cache is overwritten on every good fetch. If the write fails, games is
                    // already set, so render still shows the fresh data.
                    FileOutputStream fo = new FileOutputStream(cache);
                    try { fo.write(out.toString().getBytes("UTF-8")); } finally { fo.close(); }
                }
            }
        } catch (Throwable ignored) { }

        if (!fresh && cache.isFile()) { // offline → today's cached copy
            try {
                FileInputStream fi = new FileInputStream(cache);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = fi.read(b)) > 0) bo.write(b, 0, n);
                fi.close();
                JSONObject in = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
                // A cache tagged with a different day is ignored and games stays null, which makes
                // row one show the connect message.
                if (day.equals(in.optString("day"))) {
                    games = in.optJSONArray("games"); updatedAt = in.optLong("at");
                }
            } catch (Throwable ignored) { }
        }
        // This covers the case where neither source gave a time, or the cache lacked "at", so the
        // footer never formats time zero.
        if (updatedAt == 0) updatedAt = System.currentTimeMillis();
        render(c, games, fresh, updatedAt);
    }

    private static void render(Context c, JSONArray games, boolean fresh, long updatedAt) {
        String pkg = c.getPackageName();
        int layout = c.getResources().getIdentifier("widget_games", "layout", pkg);
        // If the layout resource is missing, nothing is drawn.
        if (layout == 0) return;
        RemoteViews rv = new RemoteViews(pkg, layout);

        List<String> lines = lines(c, games);
        // Rows are resolved as w_line1 to w_line4. With two lines, rows 1 and 2 get text and rows
        // 3 and 4 are hidden.
        for (int i = 0; i < LINES; i++) {
            int id = c.getResources().getIdentifier("w_line" + (i + 1), "id", pkg);
            if (id == 0) continue;
            if (i < lines.size()) {
                rv.setTextViewText(id, lines.get(i));
                rv.setViewVisibility(id, View.VISIBLE);
            } else {
                // An empty row one has two causes: null games means nothing was loaded, while an
                // empty array means the fetch worked but listed no games.
                if (i == 0) {
                    rv.setTextViewText(id, games == null
                            ? "Connect to the internet to load today's games."
                            : "No games today. Tap to see the schedule.");
                    rv.setViewVisibility(id, View.VISIBLE);
                } else {
                    rv.setViewVisibility(id, View.GONE);
                }
            }
        }

        int upd = c.getResources().getIdentifier("w_updated", "id", pkg);
        // The "Offline" wording appears whenever the data came from the cache rather than this
        // fetch.
        if (upd != 0) rv.setTextViewText(upd, (fresh ? "Updated " : "Offline · saved ")
                + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(updatedAt)));

        int root = c.getResources().getIdentifier("w_root", "id", pkg);
        if (root != 0) {
            Intent go = new Intent(c, MainActivity.class);
            go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added only on API 23 and above, where the flag exists.
            int f = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The fixed request code makes each render reuse one PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes it.
            rv.setOnClickPendingIntent(root, PendingIntent.getActivity(c, 4100, go, f));
        }
        AppWidgetManager.getInstance(c)
                .updateAppWidget(new ComponentName(c, GamesWidget.class), rv);
    }

    /** Favourites first, then live → upcoming → finished, by time. */
    static List<String> lines(Context c, JSONArray games) {
        List<String> out = new ArrayList<String>();
        // With null games the result is an empty list, which render treats as "nothing loaded".
        if (games == null) return out;
        final Set<String> favs = Notifier.favs(c);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (g != null) list.add(g);
        }
        // Sort keys in order: favourite or not, then rank, then start time. For example, a
        // favourite's finished game sorts above a non-favourite live game.
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int fa = (Notifier.favTeam(a, favs) != null) ? 0 : 1;
                int fb = (Notifier.favTeam(b, favs) != null) ? 0 : 1;
                if (fa != fb) return fa - fb;
                int ra = rank(a), rb = rank(b);
                if (ra != rb) return ra - rb;
                // Finished games compare newest start first; live and upcoming games compare
                // earliest first.
                long sa = Notifier.parseStart(a.optString("start"));
                long sb = Notifier.parseStart(b.optString("start"));
                // post-game sorts most-recent first; others soonest first
                return ra == 2 ? Long.compare(sb, sa) : Long.compare(sa, sb);
            }
        });
        DateFormat hm = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Formatting stops once LINES rows are built, so only the top four sorted games appear.
        for (int i = 0; i < list.size() && out.size() < LINES; i++) {
            JSONObject g = list.get(i);
            String state = g.optString("state", "pre");
            JSONObject home = g.optJSONObject("home"), away = g.optJSONObject("away");
            String league = g.optString("league", "").toUpperCase(Locale.US);
            boolean fav = Notifier.favTeam(g, favs) != null;

            // A league tag is shown only when it is one to five characters long.
            String prefix = (fav ? "★ " : "")
                    + (league.length() > 0 && league.length() <= 5 ? league + "  " : "");
            String vs;
            // Any state other than "pre" with both teams present shows scores. For example, away
            // BOS 3 and home NYR 2 gives "BOS 3 – 2 NYR".
            if (home != null && away != null && !"pre".equals(state)) {
                // final/live → "ABBR score – score ABBR"
                vs = abbr(away) + " " + away.optString("score", "") + " – "
                        + home.optString("score", "") + " " + abbr(home);
            } else {
                // Upcoming games read "BOS @ NYR", using Notifier.matchup when either team object
                // is missing.
                vs = (home != null && away != null) ? abbr(away) + " @ " + abbr(home)
                                                    : Notifier.matchup(g);
            }
            String status;
            if ("in".equals(state)) {
                String detail = g.optString("detail", "");
                // The detail is appended only when it is 1 to 14 characters long.
                status = "LIVE" + (detail.length() > 0 && detail.length() <= 14
                        ? " " + detail : "");
            } else if ("post".equals(state)) {
                status = "Final";
            } else {
                long ts = Notifier.parseStart(g.optString("start"));
                // TBD is shown when the game is flagged tbd or parseStart returns 0.
                status = (g.optBoolean("tbd", false) || ts == 0) ? "TBD"
                                                                : hm.format(new Date(ts));
            }
            // For example, a row reads "★ NHL  BOS 3 – 2 NYR  ·  Final".
            out.add(prefix + vs + "  ·  " + status);
        }
        return out;
    }

    /**
     * Any state string besides "in" and "pre" ranks 2, so it sorts and orders like a finished
     * game.
     */
    private static int rank(JSONObject g) {
        String s = g.optString("state", "pre");
        return "in".equals(s) ? 0 : "pre".equals(s) ? 1 : 2;
    }

    /**
     * Falls back to Notifier.name when "abbr" is missing or empty.
     */
    private static String abbr(JSONObject t) {
        String a = t.optString("abbr", "");
        return a.length() > 0 ? a : Notifier.name(t);
    }
}
