/*
 * Drives MainActivity under Robolectric: each test builds it with an optional intent, finds its
 * WebView in the view tree and calls the page-facing bridge registered as "DinoTV" directly. The
 * tests check which home URL and user agent a phone or a TV gets, and how notification extras
 * become URL parameters. They also check which links stay in the WebView, the error, offline and
 * splash layers, the chain the Back key follows, the player intent built from the page's JSON,
 * stored settings, the recordings calls, and notification settings. Work that the bridge or the
 * activity posts to the main thread only shows up after the main looper is idled, and async
 * results are polled with until().
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity app;
    private WebView web;

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    /**
     * setup() runs the lifecycle up to resumed. Reassigning app and web lets a test start a second
     * activity and then work on the new one, as the splash test does.
     */
    private ActivityController<MainActivity> start(Intent it) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
        app = c.get();
        web = findWeb(app.getWindow().getDecorView());
        return c;
    }

    /**
     * Returns the object the activity registered under "DinoTV", cast to the bridge type, so tests
     * call the page's methods without running any JavaScript.
     */
    private MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("DinoTV"); }

    /** Root children: the WebView, the error screen, the offline bar, the splash. */
    private View layer(int i) { return ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i); }

    /**
     * Pops the next started activity from the application shadow, so each call sees a new intent
     * or null.
     */
    private Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * A phone start loads PHONE_HOME with the phone user-agent suffix, records lastOpen, creates
     * the games notification channel and schedules the come-back alarm.
     */
    @Test public void phoneStartLoadsHomeAndBooksTheOpen() {
        start(null);
        assertEquals(MainActivity.PHONE_HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DinoSportsApp/2.2"));
        assertNotNull(bridge());
        assertTrue(Notifier.prefs(ctx).getLong("lastOpen", 0) > 0);
        assertFalse(Notifier.isTv(ctx));
        assertNotNull(((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(Notifier.CH_GAMES));
        // Scans every scheduled alarm for one whose saved intent has the A_BACK action.
        boolean nudge = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            nudge |= Notifier.A_BACK.equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(nudge);
    }

    @Test public void tvStartIsFullscreenLandscapeOnTheTvHome() {
        // The leanback feature is what makes the device count as a TV here.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        start(new Intent().putExtra("from", "notify").putExtra("gid", "g1"));
        // The TV loads exactly TV_HOME, so the notification extras passed above are not added to
        // its URL.
        assertEquals(MainActivity.TV_HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DinoSportsTV/2.2"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(Notifier.isTv(ctx));
        // Unlike the phone start, a TV start writes no lastOpen.
        assertFalse(Notifier.prefs(ctx).contains("lastOpen"));
        // The remote's Menu key goes to the page.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("window.dinoBack && window.dinoBack()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void aNotificationTapOpensItsGameAndBadIdsAreDropped() {
        Intent tap = new Intent().putExtra("from", "notify").putExtra("gid", "g_42").putExtra("day", "20261216");
        ActivityController<MainActivity> c = start(tap);
        // gid and day are appended as game and gd after from=notify.
        assertEquals(MainActivity.PHONE_HOME + "&from=notify&game=g_42&gd=20261216", shadowOf(web).getLastLoadedUrl());
        // A gid holding quotes, parentheses or spaces is dropped, while from is kept.
        c.newIntent(new Intent().putExtra("from", "notify").putExtra("gid", "x'); alert(1)//").putExtra("day", "20261216"));
        assertEquals(MainActivity.PHONE_HOME + "&from=notify", shadowOf(web).getLastLoadedUrl());
        // A day that is not eight digits is dropped, but the valid gid is still passed on.
        c.newIntent(new Intent().putExtra("from", "notify").putExtra("gid", "g7").putExtra("day", "2026-12"));
        assertEquals(MainActivity.PHONE_HOME + "&from=notify&game=g7", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void linksOutsideTheAppOpenOutside() {
        start(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the URL itself. Here that covers app paths on the main
        // host and on the m. host.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://streamhub.example/app/games"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.streamhub.example/app/"));
        // Each of these returns true and starts an outside activity with the same URL as its data:
        // an APK, the ics API action, a look-alike host, a path outside /app and a mailto link.
        for (String out : new String[] { "https://streamhub.example/app/update.apk", "https://streamhub.example/app/api.php?action=ics&id=1",
                "https://xstreamhub.example/app/", "https://streamhub.example/about", "mailto:help@streamhub.example" }) {
            assertTrue(out, client.shouldOverrideUrlLoading(web, out));
            assertEquals(out, started().getData().toString());
        }
        // The intent that is started carries no component and is BROWSABLE, so the component named
        // inside the intent: URL is not used.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=dino;component=other.app/.Secret;end"));
        Intent it = started();
        assertNull(it.getComponent());
        assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With activity checking on, starting an intent that nothing resolves fails, which gives
        // the toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "dino://nothing");
        assertEquals("No app on this device can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aFailedLoadShowsTheErrorScreenAndTryAgainGoesHome() {
        start(null);
        web.loadUrl("https://streamhub.example/app/games");
        // An error reported before onPageFinished marks the load as failed, so the error layer
        // appears once the page finishes.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", "https://streamhub.example/app/games");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://streamhub.example/app/games");
        assertEquals(View.VISIBLE, layer(1).getVisibility());
        ((ViewGroup) layer(1)).getChildAt(2).performClick();
        assertEquals(View.GONE, layer(1).getVisibility());
        assertEquals(MainActivity.PHONE_HOME, shadowOf(web).getLastLoadedUrl());
        // onOffline's effect is posted to the main thread, hence the idle before each check of the
        // offline bar.
        app.onOffline(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layer(2).getVisibility());
        app.onOffline(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layer(2).getVisibility());
    }

    /**
     * Once the first page finishes, the splash hides within a second. A second activity that never
     * finishes a page keeps the splash at 19 seconds and hides it by 21 seconds.
     */
    @Test public void theSplashHidesAfterTheFirstPageOrTwentySeconds() {
        start(null);
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.PHONE_HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, layer(3).getVisibility());
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, layer(3).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, layer(3).getVisibility());
    }

    @Test public void backAsksThePageThenHistoryThenPressAgainToExit() {
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the device's clock is past its first seconds
        // Back first asks the page through dinoBack(). The page's answer, given through the
        // callback, picks the next step: "1" ends it, "0" with history goes back, and "0" without
        // history toasts and then exits on a second "0".
        app.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.dinoBack()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");     // the page closed a panel
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(app.isFinishing());
    }

    @Test public void playOpensThePlayerWithTheListClampedAndBadJsonToasts() throws Exception {
        start(null);
        // Worked case: three names against two URLs are cut to two, index 7 is clamped to the last
        // item (1), offset stays in seconds (30), and start 12.5 s becomes 12500 ms.
        bridge().play("{\"names\":[\"A\",\"B\",\"C\"],\"urls\":[\"u1\",\"u2\"],\"index\":7,\"offset\":30,\"vod\":\"movie\",\"start\":12.5}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = started();
        assertEquals(VlcPlayerActivity.class.getName(), it.getComponent().getClassName());
        assertArrayEquals(new String[] { "A", "B" }, it.getStringArrayExtra("names"));
        assertArrayEquals(new String[] { "u1", "u2" }, it.getStringArrayExtra("urls"));
        assertEquals(1, it.getIntExtra("index", -1));
        assertEquals(30, it.getIntExtra("offset", -1));
        assertEquals("movie", it.getStringExtra("vod"));
        assertEquals(12500L, it.getLongExtra("start", 0));
        assertFalse(it.getBooleanExtra("tv", true));
        // A negative index clamps to 0, and a vod value of "live" is not passed on as a vod extra.
        bridge().play("{\"names\":[\"A\"],\"urls\":[\"u1\"],\"index\":-3,\"vod\":\"live\"}");
        shadowOf(Looper.getMainLooper()).idle();
        it = started();
        assertEquals(0, it.getIntExtra("index", -1));
        assertFalse(it.hasExtra("vod"));
        // Malformed JSON opens no player and shows a toast instead.
        bridge().play("{names:");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This channel could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void settingsAreStoredAndReported() {
        start(null);
        MainActivity.Bridge b = bridge();
        // 30 minutes is the default timeshift.
        assertEquals(30, b.timeshift());
        // Each pair is the value sent and the value then stored. For example 45 is stored as 60,
        // and a negative value is stored as 0, which turns timeshift off.
        int[][] snaps = { { 1, 15 }, { 16, 30 }, { 45, 60 }, { -5, 0 } };
        for (int[] s : snaps) { b.setTimeshift(s[0]); assertEquals(s[1], b.timeshift()); }
        // A stored value above the range is reported as 120 when it is read back, the same upper
        // bound the player applies to tsMin.
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putInt("tsMin", 500).commit();
        assertEquals(120, b.timeshift());
        // pipAuto defaults to true. It is the flag VlcPlayerActivity reads before it enters
        // picture-in-picture.
        assertEquals("{\"pip\":false,\"pipAuto\":true}", b.player());
        b.setPipAuto(false);
        assertEquals("{\"pip\":false,\"pipAuto\":false}", b.player());
        assertEquals("2.2", b.version());
        assertFalse(b.isTv());
        Settings.Secure.putString(ctx.getContentResolver(), "android_id", "4f1c9e2a77b03d51");
        // The id is "a-" plus 32 hex digits, and it is the same on every call for the same
        // android_id.
        assertTrue(b.deviceId().matches("a-[0-9a-f]{32}"));
        assertEquals(b.deviceId(), b.deviceId());
        // For this android_id value the bridge reports an empty id.
        Settings.Secure.putString(ctx.getContentResolver(), "android_id", "9774d56d682e549c");
        assertEquals("", b.deviceId());
        // Worked case: the saved position is keyed without the scheme or the two path parts after
        // movie, giving tv.example/movie/42, and 65000 ms is reported as t 65 seconds. The JSON
        // escapes the slashes.
        Streams.savePosition(ctx, "http://tv.example/movie/u/p/42.mp4", 65000, 0);
        assertTrue(b.positions().contains("\"tv.example\\/movie\\/42\":{\"t\":65"));
    }

    @Test public void recordingsAreListedPlayedSavedSharedAndDeleted() throws Exception {
        start(null);
        MainActivity.Bridge b = bridge();
        // A 1000-byte file in the recordings folder, so "used" must come to exactly 1000.
        File f = new File(Recorder.dir(ctx), "Show - 2026-12-16 20.00.mp4");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[1000]); }
        JSONArray list = new JSONArray(b.recordings());
        assertEquals(f.getName(), list.getJSONObject(0).getString("file"));
        JSONObject space = new JSONObject(b.recordingSpace());
        assertEquals(1000, space.getLong("used"));
        assertTrue(space.getLong("free") > 0);
        b.playRecording("gone.ts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This recording is no longer on the device.", ShadowToast.getTextOfLatestToast());
        // The player is opened in recording mode, with the file's URI as its only URL.
        b.playRecording(f.getName());
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = started();
        assertTrue(it.getBooleanExtra("rec", false));
        assertEquals(android.net.Uri.fromFile(f).toString(), it.getStringArrayExtra("urls")[0]);
        // Saving runs off the main thread and reports back through onRecSaved, so until() waits
        // for that call.
        b.saveRecording(f.getName());
        assertTrue(VlcPlayerActivityTest.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("onRecSaved")));
        assertEquals("window.onRecSaved && window.onRecSaved(\"" + f.getName() + "\",true,\"Saved to Movies\\/ILML TV\")",
                shadowOf(web).getLastEvaluatedJavascript());
        // The saved copy is readable through its content URI and has the same 1000 bytes, and the
        // list now marks the file as saved.
        String item = Recorder.savedUri(ctx, f.getName());
        assertEquals(1000, ctx.getContentResolver().openInputStream(android.net.Uri.parse(item)).readAllBytes().length);
        assertTrue(new JSONArray(b.recordings()).getJSONObject(0).getBoolean("saved"));
        // Sharing opens a chooser whose inner intent streams the same saved URI, and it reports
        // back with an empty message.
        b.shareRecording(f.getName());
        assertTrue(VlcPlayerActivityTest.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        it = started();
        assertEquals(Intent.ACTION_CHOOSER, it.getAction());
        assertEquals("window.onRecSaved && window.onRecSaved(\"" + f.getName() + "\",true,\"\")", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(item,
                String.valueOf(((Intent) it.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)));
        // A name that climbs out of the folder is refused, while the plain name deletes the file.
        assertFalse(b.deleteRecording("../" + f.getName()));
        assertTrue(b.deleteRecording(f.getName()));
        assertFalse(f.exists());
    }

    @Test public void notificationSettingsAndTheTestNotification() throws Exception {
        start(null);
        MainActivity.Bridge b = bridge();
        // A lead of 20 is stored as 15, while 60 is kept as sent. The favs list is written to the
        // same store that Notifier.favs reads.
        b.setNotify("{\"games\":false,\"back\":true,\"lead\":20,\"favs\":[\"nba:18\"]}");
        JSONObject n = new JSONObject(b.getNotify());
        assertFalse(n.getBoolean("games"));
        assertEquals(15, n.getInt("lead"));
        assertTrue(n.getBoolean("back"));
        assertTrue(Notifier.favs(ctx).contains("nba:18"));
        b.setNotify("{\"lead\":60}");
        assertEquals(60, new JSONObject(b.getNotify()).getInt("lead"));
        // The test notification is the first one posted, with the title checked below.
        b.testNotify();
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Notifications are on", shown.extras.getString(Notification.EXTRA_TITLE));
        // The settings screen is opened through the main thread, then checked as an app
        // notification settings intent for this package.
        b.openNotifySettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
        assertEquals(ctx.getPackageName(), it.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
