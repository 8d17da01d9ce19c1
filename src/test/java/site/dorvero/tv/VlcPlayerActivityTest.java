/*
 * Drives VlcPlayerActivity under Robolectric against the IPTV stub. It covers playlist stepping,
 * VOD resume and saving, format fallback with probe messages, picture-in-picture, timeshift
 * offsets through the shared Relay, and recording. Each test builds the activity from parallel
 * "names"/"urls" arrays plus extras, then polls with until, which sleeps and idles the main looper
 * so callbacks posted from other threads run. Buttons are found by their text and clicked, and
 * status reads the label at a fixed place in the view tree. The static helpers here are also used
 * by the other test classes.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import site.dorvero.tv.stubs.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerActivityTest {
    private IptvServer iptv;
    private String base;
    private ActivityController<VlcPlayerActivity> player;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        File dir = Files.createTempDirectory("iptv").toFile();
        // 256 KiB of zero bytes for movie 7, and the first 8 KiB of them for movie 8.
        byte[] movie = new byte[256 * 1024];
        try (FileOutputStream o = new FileOutputStream(new File(dir, "long.ts"))) { o.write(movie); }
        try (FileOutputStream o = new FileOutputStream(new File(dir, "short.ts"))) { o.write(movie, 0, 8192); }
        File cfg = new File(dir, "iptv.json");
        // One user demo/demo; live channels 1 and 2 are ts and 3 is hls. "rate" is passed to the
        // stub as it stands.
        Files.write(cfg.toPath(), ("{\"users\":{\"demo\":\"demo\"},\"live\":{\"1\":\"ts\",\"2\":\"ts\",\"3\":\"hls\"},"
                + "\"movie\":{\"7\":\"long.ts\",\"8\":\"short.ts\"},\"rate\":32768}").getBytes("UTF-8"));
        iptv = new IptvServer(cfg);
        base = "http://127.0.0.1:" + iptv.port();
    }

    @After public void tearDown() {
        // Tears down the last activity started, if any, before the stub goes away.
        if (player != null) player.pause().stop().destroy();
        iptv.stop();
    }

    /**
     * The activity opens the item at index; names and urls are matched by position.
     */
    static Intent intent(String[] names, String[] urls, int index) {
        return new Intent(RuntimeEnvironment.getApplication(), VlcPlayerActivity.class)
                .putExtra("names", names).putExtra("urls", urls).putExtra("index", index);
    }

    private VlcPlayerActivity start(Intent it) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        player = Robolectric.buildActivity(VlcPlayerActivity.class, it).setup();
        return player.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static boolean until(java.util.function.BooleanSupplier c) throws InterruptedException {
        // Up to 200 rounds of 50 ms, so 10 s in all. The condition is checked once more at the
        // end, so the result is its final value.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c.getAsBoolean();
    }

    /**
     * A depth-first search that returns the first TextView whose text equals the given label
     * exactly.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static void click(VlcPlayerActivity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); }

    private String live(int id) { return base + "/live/demo/demo/" + id + ".ts"; }

    @Test public void playsTheListThroughTheRelayAndStepsToTheNextItem() throws Exception {
        final VlcPlayerActivity a = start(intent(new String[] { "News", "Sport" }, new String[] { live(1), live(2) }, 0));
        // Live channels go through the relay, whose current session is channel 1. While it plays,
        // Recorder.players counts one player.
        assertTrue(until(() -> a.mp.isPlaying()));
        assertEquals(live(1), Relay.get().current().url);
        assertNotNull(find(a.getWindow().getDecorView(), "News"));
        assertEquals(1, Recorder.players);
        click(a, "Next");
        assertTrue(until(() -> a.mp.isPlaying() && Relay.get().current() != null));
        assertEquals(live(2), Relay.get().current().url);
        assertNotNull(find(a.getWindow().getDecorView(), "Sport"));
        click(a, "Next");                                   // wraps around to the first item
        assertTrue(until(() -> a.mp.isPlaying() && Relay.get().current() != null));
        assertEquals(live(1), Relay.get().current().url);
        player.pause().stop().destroy();
        // A TV steps with the D-pad.
        VlcPlayerActivity b = start(intent(new String[] { "News", "Sport" }, new String[] { live(1), live(2) }, 0).putExtra("tv", true));
        assertNull(find(b.getWindow().getDecorView(), "Next"));
        b.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(live(2), Relay.get().current().url);
    }

    @Test public void vodResumesAtTheSavedPositionAndClearsItAtTheEnd() throws Exception {
        String url = base + "/movie/demo/demo/8.ts";
        // Saves a 120 s position before starting; movie 8 is the 8 KiB file.
        Streams.savePosition(ctx, url, 120000, 0);
        final VlcPlayerActivity a = start(intent(new String[] { "Film" }, new String[] { url }, 0).putExtra("vod", "movie"));
        // Once the player reports state 6, its time is at least 120000, showing it resumed. The
        // saved position has been cleared.
        assertTrue(until(() -> a.mp.getPlayerState() == 6));
        assertTrue(a.mp.getTime() >= 120000);
        assertEquals(0, Streams.savedPosition(ctx, url));
        assertNull(Relay.get().current());                 // VOD plays directly
    }

    @Test public void vodStartsWhereThePageSaysAndSavesOnPause() throws Exception {
        String url = base + "/movie/demo/demo/7.ts";
        // The "start" extra gives a start time in ms. Pause saves at least that much, and the
        // button's label becomes "Play".
        final VlcPlayerActivity a = start(intent(new String[] { "Film" }, new String[] { url }, 0)
                .putExtra("vod", "movie").putExtra("start", 60000L));
        assertTrue(until(() -> a.mp.isPlaying()));
        click(a, "Pause");
        assertTrue(Streams.savedPosition(ctx, url) >= 60000);
        assertNotNull(find(a.getWindow().getDecorView(), "Play"));
    }

    @Test public void aFailingChannelRetriesTheOtherFormatThenShowsTheProbesMessage() throws Exception {
        // Channel 99 does not exist. After .ts fails, the activity tries .m3u8 (now in src), then
        // shows the probe's message and a button to open the stream in the VLC app.
        final VlcPlayerActivity a = start(intent(new String[] { "Gone" }, new String[] { live(99) }, 0));
        assertTrue(until(() -> find(a.getWindow().getDecorView(), "This channel is offline right now.") != null));
        assertEquals(base + "/live/demo/demo/99.m3u8", a.src);
        assertNotNull(find(a.getWindow().getDecorView(), "Open in the VLC app"));
        player.pause().stop().destroy();
        // An HLS channel that fails as .ts plays in its own format, and keeps it.
        final VlcPlayerActivity b = start(intent(new String[] { "HLS", "Gone" }, new String[] { live(3), live(99) }, 0));
        // (the stand-in reads the playlist itself, to its end, without following it)
        assertTrue(until(() -> b.mp.getPlayerState() == 6));
        // Channel 3 fails as .ts and plays as .m3u8. Next keeps that format, so channel 99 is
        // tried as .m3u8 straight away, with no wait.
        assertEquals(base + "/live/demo/demo/3.m3u8", b.src);
        click(b, "Next");
        assertEquals(base + "/live/demo/demo/99.m3u8", b.src);
    }

    @Test public void wrongCredentialsSaySoAfterTheProbe() throws Exception {
        final VlcPlayerActivity a = start(intent(new String[] { "News" },
                new String[] { base + "/movie/demo/wrong/7.ts" }, 0).putExtra("vod", "movie"));
        // A wrong password on a VOD URL leads to the probe's sign-in message.
        assertTrue(until(() -> find(a.getWindow().getDecorView(),
                "Sign-in failed for this stream.\nThe username or password is wrong, or the subscription has ended.") != null));
    }

    @Test public void leavingEntersPictureInPictureWhenAllowed() throws Exception {
        // With the device feature present and "pipAuto" unset, leaving the app enters
        // picture-in-picture.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VlcPlayerActivity a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0));
        player.userLeaving();
        assertTrue(a.isInPictureInPictureMode());
        player.pause().stop().destroy();
        // Setting "pipAuto" false in the "player" preferences stops the switch on leaving.
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putBoolean("pipAuto", false).commit();
        a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0));
        player.userLeaving();
        assertFalse(a.isInPictureInPictureMode());
    }

    @Test public void offsetAndRewindLandBehindLiveAndLiveReturns() throws Exception {
        // Opens the session before the activity starts, on the app's cache "timeshift" folder.
        Relay.get().setup(new File(ctx.getCacheDir(), "timeshift"));
        int id = Relay.get().open(live(1), 60000, 64L << 20);
        Thread.sleep(3500);                                 // three keyframes in the buffer
        // "offset" is given in seconds, shown as "0:02 behind live".
        final VlcPlayerActivity a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0).putExtra("offset", 2));
        assertEquals(id, a.sid);                            // the running session is reused
        assertTrue(until(() -> a.mp.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String behind = status(a);
        // The range allows for timing jitter around the 2 s asked for.
        assertTrue(behind, behind.matches("0:0[2-4] behind live"));
        click(a, "Live");
        assertTrue(until(() -> a.mp.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("LIVE", status(a));
        click(a, "−30 s");                                  // as far back as the window goes
        assertTrue(until(() -> a.mp.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(a), status(a).matches("0:0[3-6] behind live"));
        click(a, "Pause");
        // The pause lasts 1.2 s, and Play resumes from the paused point, so the distance behind
        // live grows.
        Thread.sleep(1200);
        click(a, "Play");                                   // resumes where it was paused
        assertTrue(until(() -> a.mp.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(a), status(a).matches("0:0[4-8] behind live"));
    }

    @Test public void anOffsetOnAFreshChannelWaitsForTheRelayThenStartsBehindLive() throws Exception {
        // No relay session exists yet for channel 1, so playback must wait for three seconds of
        // buffer.
        final VlcPlayerActivity a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0).putExtra("offset", 3));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(a.mp.isPlaying());                      // no picture at live first
        assertEquals("0:03 behind live", status(a));
        // Waits up to 40 × 250 ms, 10 s in all, idling the looper as it goes.
        for (int i = 0; i < 40 && !a.mp.isPlaying(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(a.mp.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(a), status(a).matches("0:0[3-5] behind live"));
    }

    @Test public void timeshiftOffOffersNoRewindAndPlayReturnsToLive() throws Exception {
        // "tsMin" 0 turns timeshift off. The offset of 20 is ignored, the rewind and Live buttons
        // are gone, and Record stays.
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putInt("tsMin", 0).commit();
        final VlcPlayerActivity a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0).putExtra("offset", 20));
        assertTrue(until(() -> a.mp.isPlaying()));          // the offset is dropped: live
        for (String gone : new String[] { "−30 s", "+30 s", "Live" })
            assertEquals(gone, View.GONE, find(a.getWindow().getDecorView(), gone).getVisibility());
        assertEquals(View.VISIBLE, find(a.getWindow().getDecorView(), "Record").getVisibility());
        Thread.sleep(1500);
        click(a, "Pause");
        Thread.sleep(1200);
        // Without timeshift, Play after a pause returns to live rather than behind it.
        click(a, "Play");
        assertTrue(until(() -> a.mp.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("LIVE", status(a));
    }

    private static String status(VlcPlayerActivity a) {
        // Takes child 0 of the content root, then its child 1 (the top bar), then that bar's child
        // 1. Changing the layout order breaks this lookup.
        ViewGroup top = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        return ((TextView) top.getChildAt(1)).getText().toString();
    }

    @Test public void recordsTheShowAndListsItUnderItsName() throws Exception {
        final VlcPlayerActivity a = start(intent(new String[] { "Late News" }, new String[] { live(1) }, 0));
        assertTrue(until(() -> a.mp.isPlaying()));
        // Lets 1.5 s of buffer build up before recording starts.
        Thread.sleep(1500);
        click(a, "Record");
        // busy is true while a recording runs and false once it stops.
        assertTrue(Recorder.busy);
        Thread.sleep(2500);
        click(a, "Stop recording");
        assertFalse(Recorder.busy);
        JSONArray list = new JSONArray(Recorder.listJson(ctx));
        assertEquals(1, list.length());
        assertEquals("Late News", list.getJSONObject(0).getString("name"));
        // The file is named "<item name> - yyyy-MM-dd HH.mm.ts"; its size is whole packets and
        // more than 25 of them.
        assertTrue(list.getJSONObject(0).getString("file").matches("Late News - \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.ts"));
        assertTrue(list.getJSONObject(0).getLong("size") % 188 == 0 && list.getJSONObject(0).getLong("size") > 188 * 25);
    }

    @Test public void recordingIsRefusedWithoutRoomForIt() throws Exception {
        File movies = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // A plain file sits where the Recordings folder would go. Record is refused with the
        // free-space toast, and busy stays false.
        new File(movies, "Recordings").createNewFile();      // the folder can't be made
        final VlcPlayerActivity a = start(intent(new String[] { "News" }, new String[] { live(1) }, 0));
        assertTrue(until(() -> a.mp.isPlaying()));
        click(a, "Record");
        assertFalse(Recorder.busy);
        assertEquals("Not enough free space to record. Free at least 1 GB and try again.", ShadowToast.getTextOfLatestToast());
    }
}
