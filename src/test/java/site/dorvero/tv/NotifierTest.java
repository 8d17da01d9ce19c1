/*
 * Tests the game reminders and the "come back" nudge under Robolectric, with a stub site server
 * that serves a temporary games JSON file. Each test rewrites that file and then either calls
 * Notifier.sync directly or sends a broadcast to NotifyReceiver. It then checks the alarms the
 * shadow AlarmManager holds, the notifications the shadow NotificationManager holds, and the
 * Notifier preferences ("favs", "planned", "fired", "lastOpen", "lastBack"). setUp writes an empty
 * schedule before the server starts, and tearDown stops the server after every test.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import site.dorvero.tv.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * The Robolectric application; the shadows and Notifier.prefs all read the same instance.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File games;
    private SiteServer site;

    @Before public void setUp() throws Exception {
        // Each test gets a fresh file, so games written by one test never reach another.
        games = Files.createTempFile("games", ".json").toFile();
        // With no arguments this writes {"games":[]}, so the server starts on a valid empty
        // schedule rather than an empty file.
        write();
        // The server reads the games file given here, so a test changes what is served just by
        // rewriting the file, with no restart.
        site = new SiteServer(new File("stubs/site"), games);
    }

    @After public void tearDown() { site.stop(); }

    /** A game as the API gives it; teams "T<id>" with abbreviations "A<id>". */
    static JSONObject game(String id, String league, String state, long start, String home, String away) throws Exception {
        // The start time is cut to whole seconds and written as an ISO instant. A test that rounds
        // its own start the same way can therefore compare alarm times exactly. For example, home
        // "18" gives name "Team 18", short "T18" and abbr "A18", with scores 10 (home) and 7
        // (away).
        return new JSONObject().put("id", id).put("league", league).put("lname", league.toUpperCase()).put("state", state)
                .put("start", Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("tv", new JSONArray().put("ESPN")).put("detail", "Q3 5:12")
                .put("home", new JSONObject().put("id", home).put("name", "Team " + home).put("short", "T" + home).put("abbr", "A" + home).put("score", "10"))
                .put("away", new JSONObject().put("id", away).put("name", "Team " + away).put("short", "T" + away).put("abbr", "A" + away).put("score", "7"));
    }

    /**
     * Replaces the whole file with {"games":[...]} in UTF-8. An empty list is valid JSON and means
     * "no games", which sync treats differently from an unreadable body.
     */
    void write(JSONObject... list) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject g : list) a.put(g);
        Files.write(games.toPath(), new JSONObject().put("games", a).toString().getBytes("UTF-8"));
    }

    /** A time still ahead today in New York. */
    static long laterToday() {
        // The start of tomorrow in New York, as epoch milliseconds.
        long midnight = ZonedDateTime.now(ZoneId.of("America/New_York")).plusDays(1).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
        long now = System.currentTimeMillis();
        // Adds half the time left before midnight, capped at two hours, so the result stays today
        // in New York. At 23:00 midnight is 60 min away, so this gives now + 30 min; at 10:00 it
        // gives now + 2 h.
        return now + Math.min(2 * Notifier.HOUR, (midnight - now) / 2);
    }

    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)); }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Stores the favourites as a JSON array string, so follow("nba:18") writes ["nba:18"].
     * commit() makes the value readable before the next sync runs.
     */
    private void follow(String... favs) {
        Notifier.prefs(ctx).edit().putString("favs", new JSONArray(java.util.Arrays.asList(favs)).toString()).commit();
    }

    @Test public void syncPlansTheFollowedTeamsGamesAndCancelsOnesThatDropOut() throws Exception {
        // Rounded down to whole seconds, matching the truncation in game(), so the alarm's trigger
        // time equals start minus 15 minutes exactly.
        long start = (System.currentTimeMillis() + 3 * Notifier.HOUR) / 1000 * 1000;
        write(game("g1", "nba", "pre", start, "18", "2"), game("g2", "nba", "pre", start, "5", "6"));
        follow("nba:18");
        Notifier.sync(ctx);
        // Only g1 involves team 18 in the nba league; g2 (5 vs 6) gets no alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(start - 15 * Notifier.MIN, alarms().getScheduledAlarms().get(0).triggerAtTime);
        // The alarm's PendingIntent carries the game id as the "gid" extra, which the receiver
        // reads.
        assertEquals("g1", shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("gid"));
        // A schedule server that fails keeps the plan.
        Files.write(games.toPath(), "{".getBytes("UTF-8"));
        // "{" is not valid JSON, so sync cannot read the schedule; the armed alarm and the
        // "planned" entry for g1 both survive.
        Notifier.sync(ctx);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(Notifier.prefs(ctx).getString("planned", "").contains("g1"));
        write();
        // A valid empty schedule cancels the alarm and leaves "planned" as an empty object.
        Notifier.sync(ctx);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("{}", Notifier.prefs(ctx).getString("planned", null));
        // A game already reminded of is not armed again.
        write(game("g1", "nba", "pre", start, "18", "2"));
        // "fired" maps each game id to the time its reminder went out; g1 is marked as already
        // reminded.
        Notifier.prefs(ctx).edit().putString("fired", new JSONObject().put("g1", System.currentTimeMillis()).toString()).commit();
        Notifier.sync(ctx);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test public void aGameAlarmNotifiesOnceAndOpensThatGame() throws Exception {
        // The alarm intent as the receiver gets it. The start is 15 minutes ahead, which is why
        // the title ends "starts in 15 min".
        Intent alarm = new Intent(Notifier.A_GAME).setClass(ctx, NotifyReceiver.class).putExtra("gid", "g1").putExtra("day", "20261216")
                .putExtra("start", System.currentTimeMillis() + 15 * Notifier.MIN).putExtra("title", "T2 vs T18")
                .putExtra("league", "NBA").putExtra("tv", "ESPN");
        ctx.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("T2 vs T18 starts in 15 min", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity on game g1, tagged with from=notify.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g1", open.getStringExtra("gid"));
        assertEquals("notify", open.getStringExtra("from"));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The same alarm again after cancelAll posts nothing: the repeat is dropped even though
        // the first notification is no longer showing.
        ctx.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().isEmpty());
    }

    /**
     * Cancels every alarm first, so the wait below only passes once the receiver has armed a new
     * one. It returns "title | text" of the first posted notification, or null if none was posted.
     */
    private String nudge() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        ctx.sendBroadcast(new Intent(Notifier.A_BACK).setClass(ctx, NotifyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // until polls the main looper for up to 10 s; a scheduled alarm is the sign the A_BACK
        // handling has finished.
        assertTrue(VlcPlayerActivityTest.until(() -> !alarms().getScheduledAlarms().isEmpty()));
        return shown().isEmpty() ? null : shown().get(0).extras.getString(Notification.EXTRA_TITLE)
                + " | " + shown().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void theNudgeNamesTheFollowedTeamElseTodaysLeaguesAndWaitsWhileRecent() throws Exception {
        // Every game starts later today in New York, so all of them count as today's games.
        long later = laterToday();
        write(game("g1", "nba", "pre", later, "18", "2"), game("g2", "nba", "pre", later, "5", "6"),
                game("g3", "nhl", "pre", later, "7", "8"), game("g4", "nba", "post", later, "9", "10"));
        // An open just now keeps the nudge quiet; the receiver only re-arms.
        Notifier.prefs(ctx).edit().putLong("lastOpen", System.currentTimeMillis()).commit();
        assertNull(nudge());                                   // opened recently: re-armed only
        // Four days since the last open lets the nudge show.
        Notifier.prefs(ctx).edit().putLong("lastOpen", System.currentTimeMillis() - 4 * Notifier.DAY).commit();
        follow("nba:18");
        // A followed team playing today takes precedence: the title names its short name and the
        // text names the matchup.
        assertTrue(nudge().startsWith("T18 play today | T2 vs T18 at "));
        assertTrue(Notifier.prefs(ctx).getLong("lastBack", 0) > 0);
        // Clears the record of the nudge just sent and the favourites, so the next nudge takes the
        // league-summary path.
        Notifier.prefs(ctx).edit().remove("lastBack").putString("favs", "[]").commit();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // g4 is in state "post" and is not counted. That leaves g1 and g2 as 2 NBA games and g3 as
        // 1 NHL game, each named by its upper-cased league.
        assertEquals("Tonight on Dino Sports | Still to come today: 2 NBA and 1 NHL games. Tap for start times in your time zone.", nudge());
    }

    @Test public void bootRearmsOnlyWhereTheAppWasOpened() throws Exception {
        // With no "lastOpen" recorded, boot arms nothing.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, NotifyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Notifier.prefs(ctx).edit().putLong("lastOpen", System.currentTimeMillis()).putString("planned", "{\"old\":1}").commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, NotifyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the app has been opened, boot arms two alarms; the existing comment names them.
        assertEquals(2, alarms().getScheduledAlarms().size());  // the 3-hourly sync and the nudge
        assertEquals(3 * Notifier.HOUR, alarms().getScheduledAlarms().get(0).interval);
        // The stale "old" entry is dropped once planning against the empty schedule finishes.
        assertTrue(VlcPlayerActivityTest.until(() -> "{}".equals(Notifier.prefs(ctx).getString("planned", null))));
    }
}
