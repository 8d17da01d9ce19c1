/*
 * Plans and shows local game reminders and a recurring "come back" nudge, using AlarmManager
 * broadcasts to NotifyReceiver and state kept in one SharedPreferences file. appOpened stamps the
 * open time, clears the TV flag, creates channels, arms the nudge and the repeating refresh, then
 * asks for an immediate sync. sync fetches today's and tomorrow's schedule by New York date, keeps
 * upcoming games of followed teams within 36 hours, and replaces the previous alarm set, saving
 * game id to alarm time under "planned". A fired game alarm reaches gameAlarm, which records the
 * id under "fired" so later syncs skip it; the nudge alarm reaches backAlarm, which builds text
 * from today's slate and re-arms itself. With the "tv" flag set, sync, gameAlarm and backAlarm
 * return without doing anything.
 */
package site.dorvero.tv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game-day reminders. The schedule is fetched from the games API and each device
 * plans its own local alarms for upcoming games of the teams the viewer follows.
 * A periodic refresh (~3 h) and an evening nudge after the app hasn't been opened
 * for a while are the only background work; nothing runs when the TV flag is set.
 */
final class Notifier {
    static final String PREFS = "dino_notify";
    /**
     * Request codes for the sync and nudge PendingIntents; RC_BACK also serves as the nudge's
     * notification id and content-intent code, while game alarms use the game id's hashCode
     * instead.
     */
    static final int RC_SYNC = 7001, RC_BACK = 7002;
    static final String A_SYNC = "site.dorvero.tv.SYNC", A_GAME = "site.dorvero.tv.GAME",
            A_BACK = "site.dorvero.tv.BACK";
    static final String CH_GAMES = "games", CH_NEWS = "news";
    static final String API = "https://games.example/app/api.php?action=games";
    static final long MIN = 60000L, HOUR = 3600000L, DAY = 86400000L;
    /**
     * BACK_AFTER is the quiet time after the last app open before a nudge; BACK_EVERY is the
     * minimum gap between two nudges.
     */
    static final long BACK_AFTER = 3 * DAY, BACK_EVERY = 7 * DAY;

    static final int BACK_HOUR = 17, BACK_MINUTE = 30; // 5:30 p.m. local

    private Notifier() { }

    /**
     * Keys read or written in this file: games, back, lead, tv, favs, lastOpen, lastBack, planned
     * and fired.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    static boolean gamesOn(Context c) { return prefs(c).getBoolean("games", true); }
    static boolean backOn(Context c) { return prefs(c).getBoolean("back", true); }
    /**
     * Reminder lead in minutes, default 15; sync multiplies it by MIN.
     */
    static int lead(Context c) { return prefs(c).getInt("lead", 15); }
    static boolean isTv(Context c) { return prefs(c).getBoolean("tv", false); }
    /**
     * favs is stored as a JSON array string of "league:team" keys in the form key() builds; a
     * malformed value yields only the entries read before the error, possibly none.
     */
    static Set<String> favs(Context c) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("favs", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) { }
        return out;
    }
    /** False when the user turned off all Dino Sports notifications in system
     *  settings. */
    static boolean enabled(Context c) {
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            // areNotificationsEnabled exists only from API 24, so older devices, a missing manager
            // or any exception all count as enabled.
            return Build.VERSION.SDK_INT < 24 || nm == null || nm.areNotificationsEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Channels exist only from API 26; creating a channel whose id already exists does not reset
     * the importance or sound the user chose for it.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CH_GAMES, "Game reminders", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("A reminder before games of the teams you follow");
        ch.enableLights(true);
        ch.setLightColor(Color.rgb(179, 25, 66));
        nm.createNotificationChannel(ch);
        NotificationChannel news = new NotificationChannel(
                CH_NEWS, "Game day news", NotificationManager.IMPORTANCE_DEFAULT);
        news.setDescription("What's on today, when you haven't opened Dino Sports for a while");
        nm.createNotificationChannel(news);
    }

    private static int piFlags() {
        // FLAG_IMMUTABLE is only available from API 23; FLAG_UPDATE_CURRENT replaces the extras of
        // a matching PendingIntent, so a re-planned game alarm carries the fresh title and start.
        return (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /** Broadcast PendingIntent to NotifyReceiver for the given action and request code. */
    private static PendingIntent broadcast(Context c, String action, int code, Intent e) {
        // Component and action are set here, and PendingIntent matching ignores extras, so the
        // bare intent sync builds to cancel an alarm matches the one armed with extras under the
        // same request code.
        Intent i = e != null ? e : new Intent();
        i.setClass(c, NotifyReceiver.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(c, code, i, piFlags());
    }

    /**
     * Exact RTC_WAKEUP alarm that also fires in Doze from API 23; if exact alarms are refused with
     * a SecurityException it falls back to set, which the system may deliver late.
     */
    private static void exact(Context c, long at, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 23)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException se) {
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    // --- lifecycle ----------------------------------------------------------

    static void appOpened(Context c) {
        // The new lastOpen pushes the next nudge three days out, and clearing "tv" lets background
        // work run again.
        prefs(c).edit()
                .putLong("lastOpen", System.currentTimeMillis())
                .putBoolean("tv", false)
                .apply();
        channels(c);
        scheduleBack(c);
        startSyncing(c);
        // Delivered to NotifyReceiver, which runs sync on a background thread and then updates the
        // widget.
        requestSync(c);
    }

    static void startSyncing(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = broadcast(c, A_SYNC, RC_SYNC, null);
        // Cancelling first drops any earlier schedule, so each open restarts the three-hour cycle
        // from now. RTC does not wake the device, so a refresh can wait until it is awake.
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 3 * HOUR, 3 * HOUR, pi);
    }

    static void requestSync(Context c) {
        Intent i = new Intent(c, NotifyReceiver.class);
        i.setAction(A_SYNC);
        // Explicit component, so only this app's receiver gets the broadcast.
        c.sendBroadcast(i);
    }

    /** Plans the nudge 3 days after lastOpen (and at least 7 days after any
     *  previous nudge), moved to 5:30 p.m. local and at least an hour from now.
     *  Re-armed after a nudge fires or when the app opens. */
    static void scheduleBack(Context c) {
        PendingIntent pi = broadcast(c, A_BACK, RC_BACK, null);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancelled before the backOn check, so turning the nudge off also removes a pending one.
        if (am != null) am.cancel(pi);
        if (!backOn(c)) return;
        SharedPreferences p = prefs(c);
        // With no lastOpen the count starts from now, and with no lastBack the zero default makes
        // the seven-day term harmless. Example: opened 1 day ago and nudged 5 days ago gives
        // max(now+2d, now+2d) = now+2d.
        long earliest = Math.max(p.getLong("lastOpen", System.currentTimeMillis()) + BACK_AFTER,
                p.getLong("lastBack", 0L) + BACK_EVERY);
        // At least an hour from now, then moved to the next 17:30 at or after that. Example:
        // earliest Thursday 10:00 gives Thursday 17:30; Thursday 18:00 gives Friday 17:30.
        long at = atEvening(Math.max(earliest, System.currentTimeMillis() + HOUR));
        exact(c, at, pi);
    }

    private static long atEvening(long ms) {
        // Calendar.getInstance uses the device's default time zone, so 17:30 is local wall-clock
        // time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, BACK_HOUR);
        cal.set(Calendar.MINUTE, BACK_MINUTE);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // If that day's 17:30 is already before ms, the next day's is used; an exact match stays
        // on the same day.
        if (cal.getTimeInMillis() < ms) cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    // --- schedule -----------------------------------------------------------

    static String fetch(String url) throws Exception {
        // Timeouts are 12 s to connect and 15 s to read; an HTTP error status makes getInputStream
        // throw, and the exception reaches the caller.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(12000);
        con.setReadTimeout(15000);
        con.setRequestProperty("User-Agent", WebCache.UA);
        con.setRequestProperty("Accept", "application/json");
        try {
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // Reading stops once more than 4 MiB is buffered, so at most about 4 MiB plus one
                // 8 KiB chunk is kept and the cut text is returned as it is.
                if (bo.size() > 4 * 1024 * 1024) break;
            }
            in.close();
            return bo.toString("UTF-8");
        } finally {
            // Runs whether reading succeeded or threw.
            con.disconnect();
        }
    }

    /** Date key (yyyyMMdd) in America/New_York. */
    static String ymd(long ms) {
        // New York dates, not device dates: 02:00 UTC falls on the previous New York day.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(ms));
    }

    static long parseStart(String s) {
        // 0 means no start time; sync and backAlarm treat it as already past and skip the game.
        if (s == null || s.length() < 16) return 0;
        // Tried in order: minutes, seconds, then milliseconds, each non-lenient, in UTC and ending
        // in a literal Z, so a time with a numeric offset yields 0.
        String[] p = { "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };
        for (String fmt : p) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (Exception ignored) { }
        }
        return 0;
    }

    static List<JSONObject> games(String ymd, String leaguesCsv) {
        // Returns null on any network, HTTP or JSON failure but an empty list when the answer has
        // no "games" array; sync relies on that difference to keep the old plan.
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONObject d = new JSONObject(fetch(API + "&date=" + ymd
                    + (leaguesCsv != null && leaguesCsv.length() > 0 ? "&leagues=" + leaguesCsv : "")));
            JSONArray ga = d.optJSONArray("games");
            if (ga == null) return out;
            for (int i = 0; i < ga.length(); i++) out.add(ga.getJSONObject(i));
        } catch (Exception ignored) { return null; }    // offline, server error or bad answer
        return out;
    }

    static String key(JSONObject g, JSONObject team) {
        // Builds "league:id", or "league:name" when the team has no id; it must match the strings
        // stored in favs.
        String id = team.optString("id", "");
        return g.optString("league", "") + ":" + (id.length() > 0 ? id : team.optString("name", ""));
    }

    /** The followed team in this game, or null. */
    static String favTeam(JSONObject g, Set<String> favs) {
        JSONObject h = g.optJSONObject("home"), a = g.optJSONObject("away");
        // Home is checked first, so when both teams are followed the home team's name is returned.
        if (h != null && favs.contains(key(g, h))) return name(h);
        if (a != null && favs.contains(key(g, a))) return name(a);
        return null;
    }

    static String name(JSONObject t) {
        String s = t.optString("short", "");
        return s.length() > 0 ? s : t.optString("name", "");
    }

    /** "Away vs Home" in away-first order. */
    static String matchup(JSONObject g) {
        // Without both team objects this falls back to the game's short label, then its title,
        // then "Game".
        JSONObject h = g.optJSONObject("home"), a = g.optJSONObject("away");
        if (h != null && a != null) return name(a) + " vs " + name(h);
        String sh = g.optString("short", "");
        return sh.length() > 0 ? sh : g.optString("title", "Game");
    }

    static String league(JSONObject g) {
        String l = g.optString("league", "").toUpperCase(Locale.US);
        String ln = g.optString("lname", "");
        // The long name is used only when it has 1 to 18 characters; otherwise the upper-cased
        // league code is shown.
        return ln.length() > 0 && ln.length() <= 18 ? ln : l;
    }

    /** Rebuild the game alarm set from the API for the followed teams. */
    static void sync(Context c) {
        if (isTv(c)) return;
        SharedPreferences p = prefs(c);
        Set<String> favs = favs(c);
        JSONObject prev;
        try { prev = new JSONObject(p.getString("planned", "{}")); } catch (Exception e) { prev = new JSONObject(); }
        // Desired alarms, gid -> {start, at, title, league, tv, day}.
        Map<String, JSONObject> want = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // Example: a lead of 15 gives 900000 ms.
        long leadMs = lead(c) * MIN;

        if (gamesOn(c) && !favs.isEmpty()) {
            Set<String> leagues = new HashSet<>();
            for (String f : favs) {
                int i = f.indexOf(':');
                // A favourite with no colon, or one starting with a colon, adds no league; if none
                // remain the request carries no league filter.
                if (i > 0) leagues.add(f.substring(0, i));
            }
            StringBuilder lc = new StringBuilder();
            for (String l : leagues) { if (lc.length() > 0) lc.append(','); lc.append(l); }
            // A Set because now and now+24h can land on the same New York date on a 25-hour day,
            // and then only one request is made.
            Set<String> dates = new HashSet<>();
            dates.add(ymd(now));
            dates.add(ymd(now + DAY));
            for (String d : dates) {
                List<JSONObject> list = games(d, lc.toString());
                // Any failed fetch, including the second date after the first succeeded, ends the
                // sync before anything is cancelled or written.
                if (list == null) return;                // no schedule: the current plan stays
                for (JSONObject g : list) {
                    // Only games still in the "pre" state with a confirmed start time are planned.
                    if (!"pre".equals(g.optString("state")) || g.optBoolean("tbd", false)) continue;
                    String team = favTeam(g, favs);
                    long st = parseStart(g.optString("start"));
                    // Keeps games starting more than 2 minutes and at most 36 hours from now; a
                    // start that failed to parse is 0 and fails the first test.
                    if (team == null || st <= now + 2 * MIN || st > now + 36 * HOUR) continue; // next ~1.5 days
                    try {
                        JSONObject wantG = new JSONObject();
                        wantG.put("start", st);
                        // Example: with a 15-minute lead, a start 60 min away gives an alarm 45
                        // min away; a start 8 min away gives now+10 s.
                        wantG.put("at", Math.max(st - leadMs, now + 10 * 1000L));
                        wantG.put("title", matchup(g));
                        wantG.put("league", league(g));
                        JSONArray tvA = g.optJSONArray("tv");
                        // Only the first listed TV network is kept.
                        wantG.put("tv", tvA != null && tvA.length() > 0 ? tvA.optString(0, "") : "");
                        wantG.put("day", d);
                        // Keyed by game id, so a game returned for both dates keeps the values of
                        // the date read last.
                        want.put(g.optString("id"), wantG);
                    } catch (Exception ignored) { }
                }
            }
        }

        // Fired reminders are remembered for two days so a later sync doesn't
        // plan them again.
        Set<String> fired = new HashSet<>();
        try {
            // "fired" maps game id to the time its reminder was shown; entries older than two days
            // are dropped and the pruned map is written back, and a parse failure leaves the set
            // empty.
            JSONObject fj = new JSONObject(p.getString("fired", "{}"));
            Iterator<String> it = fj.keys();
            JSONObject keep = new JSONObject();
            while (it.hasNext()) {
                String k = it.next();
                if (fj.optLong(k) > now - 2 * DAY) { fired.add(k); keep.put(k, fj.optLong(k)); }
            }
            p.edit().putString("fired", keep.toString()).apply();
        } catch (Exception ignored) { }

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancel alarms this plan no longer wants.
        for (java.util.Iterator<String> it = prev.keys(); it.hasNext(); ) {
            String gid = it.next();
            if (!want.containsKey(gid) && am != null)
                am.cancel(broadcast(c, A_GAME, gid.hashCode(), null));
        }
        JSONObject nowPlanned = new JSONObject();
        for (Map.Entry<String, JSONObject> e : want.entrySet()) {
            String gid = e.getKey();
            // Ids already reminded are neither re-armed nor kept in the new "planned".
            if (fired.contains(gid)) continue; // already reminded for this one
            JSONObject w = e.getValue();
            Intent i = new Intent();
            i.putExtra("gid", gid);
            i.putExtra("day", w.optString("day"));
            i.putExtra("start", w.optLong("start"));
            i.putExtra("title", w.optString("title"));
            i.putExtra("league", w.optString("league"));
            i.putExtra("tv", w.optString("tv"));
            // Re-arming a kept id replaces its earlier alarm; gameAlarm reuses the same hashCode
            // as the notification id and content-intent code.
            exact(c, w.optLong("at"), broadcast(c, A_GAME, gid.hashCode(), i));
            try { nowPlanned.put(gid, w.optLong("at")); } catch (Exception ignored) { }
        }
        // "planned" holds only this run's alarms, which the next sync reads as prev.
        p.edit().putString("planned", nowPlanned.toString()).apply();
    }

    // --- notifications ------------------------------------------------------

    /** Opens MainActivity from a notification, with the game id and day when given. */
    private static PendingIntent open(Context c, String gid, String day, int code) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP with SINGLE_TOP
        // hands the intent to a running MainActivity instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction(Intent.ACTION_VIEW);
        if (gid != null) { i.putExtra("gid", gid); i.putExtra("day", day); }
        i.putExtra("from", "notify");
        // The caller's code keeps each game's content intent separate, so UPDATE_CURRENT can't
        // overwrite another notification's extras.
        return PendingIntent.getActivity(c, code, i, piFlags());
    }

    /** Drawable id by name, falling back to a system star icon. */
    static int res(Context c, String name) {
        // getIdentifier returns 0 when no drawable has that name.
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        return id != 0 ? id : android.R.drawable.star_on;
    }

    static void show(Context c, int id, String channel, String title, String text, PendingIntent open) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels are created before posting, since from API 26 a notification for a channel that
        // does not exist is not shown.
        channels(c);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        b.setSmallIcon(res(c, "ic_notify"))
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), res(c, "ic_launcher")))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        if (Build.VERSION.SDK_INT >= 21) {
            b.setColor(Color.rgb(179, 25, 66));
            // Game reminders are filed as events and the nudge as a recommendation.
            b.setCategory(CH_GAMES.equals(channel)
                    ? Notification.CATEGORY_EVENT : Notification.CATEGORY_RECOMMENDATION);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT < 26) {
            // Pre-O: game reminders get high priority and all defaults; the nudge
            // stays quiet.
            b.setPriority(CH_GAMES.equals(channel)
                    ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
            b.setDefaults(CH_GAMES.equals(channel)
                    ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS);
        }
        // Posting again with the same id replaces the shown notification.
        nm.notify(id, b.build());
    }

    static void gameAlarm(Context c, Intent e) {
        // Alarms armed before the user turned reminders off still arrive here and are dropped.
        if (isTv(c) || !gamesOn(c)) return;
        String gid = e.getStringExtra("gid");
        if (gid == null) return;
        SharedPreferences p = prefs(c);
        try {
            JSONObject fired = new JSONObject(p.getString("fired", "{}"));
            // The id is recorded before showing, so a repeated delivery shows nothing; if "fired"
            // can't be parsed the reminder is still shown but not recorded.
            if (fired.has(gid)) return; // never remind twice for one game
            fired.put(gid, System.currentTimeMillis());
            p.edit().putString("fired", fired.toString()).apply();
        } catch (Exception ignored) { }
        long st = e.getLongExtra("start", 0);
        // Rounded to whole minutes and clamped at 0. Example: 14.6 min left shows "starts in 15
        // min"; 0.4 min or a past start shows "is starting".
        long mins = Math.max(0, Math.round((st - System.currentTimeMillis()) / 60000.0));
        String when = mins >= 1 ? " starts in " + mins + " min" : " is starting";
        String title = e.getStringExtra("title");
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        String tv = e.getStringExtra("tv");
        // League, start time in the device's 12- or 24-hour format, and the network when present.
        String lines = e.getStringExtra("league") + " · " + timeFormat.format(new Date(st))
                + (tv != null && tv.length() > 0 ? " · " + tv : "")
                + ". Tap to open the game.";
        show(c, gid.hashCode(), CH_GAMES, title + when, lines, open(c, gid, e.getStringExtra("day"), gid.hashCode()));
    }

    /** The "going dark" nudge: suppressed while the app was opened recently or
     *  a nudge was already sent recently; adapts to your teams and today's slate. */
    static void backAlarm(Context c) {
        if (isTv(c) || !backOn(c)) return;
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        // The nudge goes out only after three days minus six hours since the last open and seven
        // days minus six hours since the last nudge. Example: opened 68 h ago passes the 66 h
        // limit; opened 60 h ago only re-arms.
        if (now - p.getLong("lastOpen", 0L) < BACK_AFTER - 6 * HOUR
                || now - p.getLong("lastBack", 0L) < BACK_EVERY - 6 * HOUR) {
            scheduleBack(c); // still within range: re-arm, nothing to send
            return;
        }
        String title = "Game day on Dino Sports";
        String text = "New games every day. See today's schedule and live scores in your time zone.";
        // Today's games across all leagues; a failed fetch leaves the generic title and text.
        List<JSONObject> today = games(ymd(now), null);
        if (today == null) today = new ArrayList<>();
        Set<String> favs = favs(c);
        JSONObject fav = null;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject g : today) {
            if (!"pre".equals(g.optString("state"))) continue;
            // Games already started, or with no parseable start, are skipped.
            if (parseStart(g.optString("start")) < now) continue;
            // The first game in list order with a followed team is chosen.
            if (fav == null && favTeam(g, favs) != null) fav = g;
            String l = g.optString("league", "").toUpperCase(Locale.US);
            // Counts are keyed by upper-cased league code, with the two college codes turned into
            // words.
            if ("NCAAF".equals(l)) l = "college football"; else if ("NCAAB".equals(l)) l = "college basketball";
            counts.put(l, (counts.get(l) == null ? 0 : counts.get(l)) + 1);
        }
        if (fav != null) {
            String timeStr = android.text.format.DateFormat.getTimeFormat(c).format(new Date(parseStart(fav.optString("start"))));
            title = favTeam(fav, favs) + " play today";
            text = matchup(fav) + " at " + timeStr
                    + ". Tap to see the game and the rest of today's schedule.";
        } else if (!counts.isEmpty()) {
            // Up to three leagues with the most remaining games, largest first.
            List<Map.Entry<String, Integer>> top = new ArrayList<>(counts.entrySet());
            // Descending by count; Collections.sort is stable, so ties keep first-seen order from
            // the LinkedHashMap.
            Collections.sort(top, new Comparator<Map.Entry<String, Integer>>() {
                @Override public int compare(Map.Entry<String, Integer> x, Map.Entry<String, Integer> y) {
                    return y.getValue() - x.getValue();
                }
            });
            StringBuilder parts = new StringBuilder();
            int total = 0, take = Math.min(3, top.size());
            for (int i = 0; i < take; i++) {
                // Example: NBA 5, NHL 3, NFL 2, MLB 1 gives "5 NBA, 3 NHL and 2 NFL"; a single
                // league adds no separator.
                if (i > 0) parts.append(i == take - 1 ? " and " : ", ");
                parts.append(top.get(i).getValue()).append(' ').append(top.get(i).getKey());
            }
            // The total covers only the shown leagues, so 10 above gives "games" and a lone "1
            // NHL" gives "game".
            for (int i = 0; i < take; i++) total += top.get(i).getValue();
            title = "Tonight on Dino Sports";
            text = "Still to come today: " + parts + (total == 1 ? " game" : " games")
                    + ". Tap for start times in your time zone.";
        }
        // Opens the app without a game id.
        show(c, RC_BACK, CH_NEWS, title, text, open(c, null, null, RC_BACK));
        p.edit().putLong("lastBack", now).apply();
        scheduleBack(c); // re-arm AFTER lastBack is set: the next nudge is 7 days out
    }

    static void test(Context c) {
        channels(c);
        // Fixed id 7100 for the test notification and its content intent, so repeated tests
        // replace one another.
        show(c, 7100, CH_GAMES, "Notifications are on",
                "You'll get a reminder before your teams play. Follow teams from any game in the Games tab.",
                open(c, null, null, 7100));
    }
}
