/*
 * Tests the static helpers in Streams. These switch Xtream-style stream URLs between .ts and
 * .m3u8, store resume positions in the "positions" preferences, and probe a URL's HTTP status
 * against the IPTV stub and turn it into a message for the user. They also hand a stream to the
 * VLC app or open its store page. Each test builds its own data; only the probe test starts a stub
 * server, and it stops the server in a finally block.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.dorvero.tv.stubs.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A movie URL ending in .mp4: the format helpers leave it unchanged, but it has a position
     * key.
     */
    private static final String MOVIE = "http://tv.example/movie/u/p/42.mp4";

    @Test public void xtreamStreamsSwitchBetweenTsAndM3u8() {
        // The extension match ignores case. A URL without "/live/" also switches, and a
        // non-numeric stream name like "news" gives null.
        assertEquals("http://tv.example/live/u/p/7.m3u8", Streams.otherFormat("http://tv.example/live/u/p/7.TS"));
        assertEquals("http://tv.example/u/p/7.ts", Streams.otherFormat("http://tv.example/u/p/7.m3u8"));
        assertNull(Streams.otherFormat("http://tv.example/live/u/p/news.ts"));
        assertNull(Streams.otherFormat(MOVIE));
        // withFormat forces the given extension where switching applies, and returns other URLs as
        // they are.
        assertEquals("http://tv.example/live/u/p/7.m3u8", Streams.withFormat("http://tv.example/live/u/p/7.ts", "m3u8"));
        assertEquals(MOVIE, Streams.withFormat(MOVIE, "ts"));
        assertEquals("m3u8", Streams.formatOf("http://tv.example/live/u/p/7.M3U8"));
        assertNull(Streams.formatOf(null));
    }

    @Test public void positionsKeepTheirFloorAndLastMinuteRules() {
        Streams.savePosition(ctx, MOVIE, 9999, 0);
        assertEquals(0, Streams.savedPosition(ctx, MOVIE));          // under 10 s: not worth keeping
        // 125500 ms is kept as 125000, rounded down to whole seconds.
        Streams.savePosition(ctx, MOVIE, 125500, 3600000);
        assertEquals(125000, Streams.savedPosition(ctx, MOVIE));
        Streams.savePosition(ctx, MOVIE, 5000, 3600000);
        assertEquals(5000, Streams.savedPosition(ctx, MOVIE));       // rewound to the start
        // 3545000 of 3600000 leaves 55 s, which is inside the last minute, so no position is kept.
        Streams.savePosition(ctx, MOVIE, 3545000, 3600000);
        assertEquals(0, Streams.savedPosition(ctx, MOVIE));          // inside the last minute
        Streams.savePosition(ctx, MOVIE, 600000, 0);
        // Passing the duration to clearPosition removes the saved 600000.
        Streams.clearPosition(ctx, MOVIE, 3600000);
        assertEquals(0, Streams.savedPosition(ctx, MOVIE));
        // Live streams get no key, so their positions are never stored.
        assertNull(Streams.posKey("http://tv.example/live/u/p/7.ts"));
    }

    @Test public void theStoreKeepsTheNewest150AndTheOneBeingSaved() throws Exception {
        SharedPreferences.Editor ed = ctx.getSharedPreferences("positions", Context.MODE_PRIVATE).edit();
        // Seeds 151 entries whose "at" field runs from 1000 to 1150. The key is host plus "movie"
        // plus id: /movie/u/p/2.mp4 maps to "tv.example/movie/2". Here t = 60 is seconds, read
        // back as 60000 ms.
        for (int i = 0; i < 151; i++)
            ed.putString("tv.example/movie/" + i, new JSONObject().put("t", 60).put("d", 0).put("at", 1000 + i).toString());
        ed.commit();
        // Saving refreshes the oldest entry. Pruning back to 150 then drops the next oldest, entry
        // 1, while keeping the one just saved.
        Streams.savePosition(ctx, "http://tv.example/movie/u/p/0.mp4", 1234000, 0);   // the oldest
        assertEquals(1234000, Streams.savedPosition(ctx, "http://tv.example/movie/u/p/0.mp4"));
        assertEquals(150, ctx.getSharedPreferences("positions", Context.MODE_PRIVATE).getAll().size());
        assertEquals(0, Streams.savedPosition(ctx, "http://tv.example/movie/u/p/1.mp4"));
        assertEquals(60000, Streams.savedPosition(ctx, "http://tv.example/movie/u/p/2.mp4"));
    }

    @Test public void probeFollowsRedirectsAndNamesWhatWentWrong() throws Exception {
        File dir = Files.createTempDirectory("iptv").toFile();
        Files.write(new File(dir, "m.ts").toPath(), new byte[1000]);
        File cfg = new File(dir, "iptv.json");
        Files.write(cfg.toPath(), "{\"users\":{\"u\":\"p\"},\"movie\":{\"7\":\"m.ts\"}}".getBytes("UTF-8"));
        IptvServer iptv = new IptvServer(cfg);
        String base = "http://127.0.0.1:" + iptv.port();
        try {
            // The existing comment gives the redirect; the final status reaches the caller.
            assertEquals(206, Streams.probe(base + "/movie/u/p/7.ts"));          // after the token redirect
            assertNull(Streams.probeMessage(206, true, 1));
            // The same 206 gives null when the third argument is 1, and this message when it is 3.
            assertEquals("This stream is reachable but won't play here.\nTry the other player.", Streams.probeMessage(206, true, 3));
            assertEquals(401, Streams.probe(base + "/movie/u/x/7.ts"));
            assertTrue(Streams.probeMessage(401, true, 1).startsWith("Sign-in failed"));
            assertEquals(404, Streams.probe(base + "/movie/u/p/8.ts"));
            assertEquals("This video was removed from the server.", Streams.probeMessage(404, true, 1));
            // The boolean picks the wording for a 404: true gives the removed-video text, false
            // the offline-channel text.
            assertEquals("This channel is offline right now.", Streams.probeMessage(404, false, 1));
        } finally { iptv.stop(); }
        int closed;
        // Binds a free port and closes it at once, so nothing listens there and probe returns
        // OFFLINE.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertEquals(Streams.OFFLINE, Streams.probe("http://127.0.0.1:" + closed + "/live/u/p/1.ts"));
        assertEquals("No internet connection.\nCheck your network and try again.", Streams.probeMessage(Streams.OFFLINE, false, 1));
        // 509, 503 and TIMEOUT each map to their own message.
        assertTrue(Streams.probeMessage(509, false, 1).startsWith("Too many devices"));
        assertTrue(Streams.probeMessage(503, false, 1).startsWith("The TV server has a problem"));
        assertTrue(Streams.probeMessage(Streams.TIMEOUT, false, 1).startsWith("The TV server is not answering"));
    }

    /** An app of that package is installed and opens the intent. */
    private void resolves(Intent it, String pkg) {
        // Registered with the shadow package manager, so Robolectric treats the intent as one that
        // an installed app opens.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = pkg + ".Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(it, app);
    }

    @Test public void theVlcAppTakesTheStreamElseItsStorePageOpens() {
        android.app.Activity app = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        // With checkActivities on, starting an intent that no registered app opens throws, so only
        // the intents set up here can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String url = "http://tv.example/live/u/p/7.ts";
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
        resolves(store, "com.android.vending");
        // VLC is not installed yet, so the call still returns true and opens the store URI
        // instead.
        assertTrue(Streams.openInVlcApp(app, url, "News"));
        assertEquals("market://details?id=org.videolan.vlc", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Intent vlc = new Intent(Intent.ACTION_VIEW).setPackage("org.videolan.vlc").setDataAndType(Uri.parse(url), "video/*");
        resolves(vlc, "org.videolan.vlc");
        // Once the VLC intent resolves, VLC gets the stream itself, with the item name as the
        // "title" extra.
        assertTrue(Streams.openInVlcApp(app, url, "News"));
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.videolan.vlc", it.getPackage());
        assertEquals("News", it.getStringExtra("title"));
    }
}
