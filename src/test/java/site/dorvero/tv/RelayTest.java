/*
 * Runs the timeshift Relay singleton against the IPTV stub. A session reads an upstream URL into
 * chunk files under a temporary cache folder and serves them over local HTTP, either from live or
 * from a byte offset. setUp builds a movie of at least 10 MiB from repeated segments and a config
 * with two live channels and that movie. tearDown closes the relay before stopping the stub. The
 * helpers read whole 188-byte packets from a GET and pick out a packet's PID and random-access
 * flag.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.dorvero.tv.stubs.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private IptvServer iptv;
    private String base;
    private File cache;
    /**
     * Relay.get() returns one shared relay, so each setUp points it at that test's new cache
     * folder.
     */
    private final Relay relay = Relay.get();

    @Before public void setUp() throws Exception {
        cache = Files.createTempDirectory("timeshift").toFile();
        byte[] seg = RecorderTest.segment();
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        while (big.size() < 10 << 20) big.write(seg);
        Files.write(new File(cache, "big.ts").toPath(), big.toByteArray());
        File cfg = new File(cache, "iptv.json");
        // Movie 9 is served from big.ts in the cache folder; live channels 1 and 2 are plain ts.
        Files.write(cfg.toPath(), "{\"users\":{\"u\":\"p\"},\"live\":{\"1\":\"ts\",\"2\":\"ts\"},\"movie\":{\"9\":\"big.ts\"}}".getBytes("UTF-8"));
        iptv = new IptvServer(cfg);
        base = "http://127.0.0.1:" + iptv.port();
        relay.setup(cache);
    }

    @After public void tearDown() { relay.close(); iptv.stop(); }

    /** The status and the first n packets of a GET. */
    static Object[] get(String url, int packets) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = c.getResponseCode();
            // A non-200 status comes back with a null body, so the error tests can read the code
            // alone.
            if (code != 200) return new Object[] { code, null };
            byte[] b = new byte[packets * 188];
            InputStream in = c.getInputStream();
            // Keeps reading until exactly packets × 188 bytes are in the buffer.
            for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
            return new Object[] { code, b };
        } finally { c.disconnect(); }
    }

    /**
     * The 13-bit PID is the low five bits of byte 1 followed by byte 2. For example, bytes 0x41
     * 0x00 give 0x100.
     */
    static int pid(byte[] b, int packet) { return ((b[packet * 188 + 1] & 0x1F) << 8) | (b[packet * 188 + 2] & 0xFF); }

    /**
     * Byte 5 is the adaptation field's flag byte; bit 0x40 is the random-access indicator that
     * marks a keyframe start.
     */
    static boolean randomAccess(byte[] b, int packet) { return (b[packet * 188 + 5] & 0x40) != 0; }

    @Test public void liveStartsAtTheNewestKeyframeAndOffsetsInThePast() throws Exception {
        // The second argument is the kept time in ms (checked as keepMs below); the third is 64
        // MiB here.
        int id = relay.open(base + "/live/u/p/1.ts", 60000, 64L << 20);
        // A little over three seconds of stream, so the buffer holds several keyframes.
        Thread.sleep(3300);
        byte[] live = (byte[]) get(relay.liveUrl(id), 3)[1];
        assertEquals(0, pid(live, 0));                       // PAT, PMT, then the keyframe
        assertEquals(0x100, pid(live, 1));
        assertEquals(0x101, pid(live, 2));
        assertTrue(randomAccess(live, 2));
        // pointFor takes a number of milliseconds back from live. Two seconds back lies earlier in
        // the buffer and was received at least 2 s ago.
        Relay.Point now = relay.session(id).pointFor(0), back = relay.session(id).pointFor(2000);
        assertTrue(back.offset < now.offset);
        assertTrue(System.currentTimeMillis() - back.at >= 2000);
        assertTrue(relay.session(id).keptMs() >= 3000);
        // Serving from that past offset also starts with the tables, then a keyframe.
        byte[] past = (byte[]) get(relay.urlAt(id, back.offset), 3)[1];
        assertTrue(randomAccess(past, 2));
    }

    @Test public void unknownSessionsAndFailedUpstreamsAnswerTheirCodes() throws Exception {
        relay.warm();
        assertEquals(404, get(relay.liveUrl(999), 1)[0]);
        // An id that is not a number also gets 404.
        assertEquals(404, get(relay.liveUrl(999).replace("999", "x"), 1)[0]);
        int id = relay.open(base + "/live/u/p/99.ts", 60000, 64L << 20);
        // The upstream's 404 for a missing channel, and its 401 for a wrong password below, come
        // back through the relay's local URL.
        assertEquals(404, get(relay.liveUrl(id), 1)[0]);
        id = relay.open(base + "/live/u/wrong/1.ts", 60000, 64L << 20);
        assertEquals(401, get(relay.liveUrl(id), 1)[0]);
    }

    @Test public void theSameUrlReusesItsSessionAndAnotherReplacesIt() throws Exception {
        int a = relay.open(base + "/live/u/p/1.ts", 60000, 64L << 20);
        // Reopening the same URL keeps the session id but takes the new kept time.
        assertEquals(a, relay.open(base + "/live/u/p/1.ts", 30000, 32L << 20));
        assertEquals(30000, relay.session(a).keepMs);
        int b = relay.open(base + "/live/u/p/2.ts", 60000, 64L << 20);
        assertNotEquals(a, b);
        // Opening a different URL replaces the session, so the old id no longer resolves.
        assertNull(relay.session(a));
        relay.close(a);                                      // not current: nothing happens
        assertNotNull(relay.session(b));
        relay.close(b);
        assertNull(relay.current());
    }

    @Test public void retentionDropsChunksPastTheWindow() throws Exception {
        // A kept time of 0 ms and a limit of 1 make older chunks go as soon as newer ones exist.
        // Chunks are files in "ts<id>", and "0.ts" disappearing shows that dropping has started.
        int id = relay.open(base + "/movie/u/p/9.ts", 0, 1);
        File dir = new File(cache, "ts" + id);
        assertTrue(VlcPlayerActivityTest.until(() -> dir.list() != null && dir.list().length > 0 && !new File(dir, "0.ts").exists()));
        // Offset 0 is no longer buffered, yet the reply still starts with tables and a keyframe
        // taken from the oldest kept data.
        byte[] oldest = (byte[]) get(relay.urlAt(id, 0), 3)[1];      // the window slid: served from what is kept
        assertTrue(randomAccess(oldest, 2));
    }

    @Test public void aRecordingTakesWholePacketsFromTheBufferSinceAWallTime() throws Exception {
        int id = relay.open(base + "/live/u/p/1.ts", 60000, 64L << 20);
        Thread.sleep(2500);
        File out = new File(cache, "rec.ts");
        // Starts 1.5 s back in the buffer, so the file begins with data already received.
        assertTrue(relay.session(id).startRecording(out, System.currentTimeMillis() - 1500));
        assertTrue(relay.session(id).recording());
        Thread.sleep(1000);
        Relay.Recording r = relay.session(id).stopRecording();
        assertTrue(r.done && !r.error);
        byte[] b = Files.readAllBytes(out.toPath());
        // More than 40 whole packets, with nothing partial; the file starts with a PAT and has a
        // keyframe at packet 2.
        assertTrue(b.length > 188 * 40 && b.length % 188 == 0);
        assertEquals(0, pid(b, 0));
        assertTrue(randomAccess(b, 2));
    }
}
