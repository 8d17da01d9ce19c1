/*
 * Tests Recorder's handling of the recordings folder: naming raw capture files, listing them,
 * resolving and deleting names only inside that folder, and the delayed trim-and-remux. It also
 * tests Exporter's scan for the first whole keyframe in MPEG-TS data. The tests set the static
 * flags Recorder.players, Recorder.busy and Exporter.useRai, and restore them afterwards. Stream
 * data comes from the IPTV stub's channel segment, so the offsets below count 188-byte packets.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.dorvero.tv.stubs.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File dir;

    /**
     * dir is Recorder's own folder in the Robolectric app.
     */
    @Before public void setUp() { dir = Recorder.dir(ctx); Recorder.players = 1; }   // background re-muxes wait

    /**
     * Resets the player count, so finishLater work in later tests is not held back.
     */
    @After public void tearDown() { Recorder.players = 0; }

    /** Two seconds of the IPTV stand-in's channel: PAT, PMT, IDR frame, 24 other frames, twice. */
    static byte[] segment() throws Exception {
        // A config with one user u/p and live channel 3 marked "hls". Segment 7 is fetched as .ts
        // from a fresh stub, which the finally block always stops.
        File cfg = Files.createTempFile("iptv", ".json").toFile();
        Files.write(cfg.toPath(), "{\"users\":{\"u\":\"p\"},\"live\":{\"3\":\"hls\"}}".getBytes("UTF-8"));
        IptvServer iptv = new IptvServer(cfg);
        try (InputStream in = new URL("http://127.0.0.1:" + iptv.port() + "/live/u/p/3/7.ts").openStream()) {
            return in.readAllBytes();
        } finally { iptv.stop(); }
    }

    private File file(String name, byte[] body, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(body); }
        // The modification time decides the naming and the newest-first order in the tests.
        f.setLastModified(modified);
        return f;
    }

    @Test public void capturesAreAdoptedUnderTheirNamesAndListedNewestFirst() throws Exception {
        // Rounded to whole seconds, so the timestamps set below and the stamp compare exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Records that a capture named "Match: A/B" started one second ago; the adopted file that
        // gets this name is checked below.
        Recorder.begin(ctx, "Match: A/B", now - 1000, "live");
        file("vlc-record-1-s-x-.ts", new byte[188], now);
        file("vlc-record-2-s-Evening News-.ts", new byte[376], now - 3600000);
        // The middle part of this name is only digits; the listing shows this file as "Recording".
        file("vlc-record-3-s-1234-.ts", new byte[188], now - 7200000);
        // An empty capture is deleted rather than adopted.
        file("vlc-record-4-s-empty-.ts", new byte[0], now - 60000);
        Recorder.busy = true;
        // Made while busy is true, this file is left under its raw name.
        file("vlc-record-5-s-now-.ts", new byte[188], now + 1000);   // being written
        // Three files are adopted: record-1, record-2 and record-3.
        assertEquals(3, Recorder.adopt(ctx));
        Recorder.busy = false;
        // ':' and '/' in the begun name become '-', followed by " - ", the stamp of the begin time
        // and ".ts".
        assertTrue(new File(dir, "Match- A-B - " + Recorder.stamp(now - 1000) + ".ts").isFile());
        assertFalse(new File(dir, "vlc-record-4-s-empty-.ts").exists());
        assertTrue(new File(dir, "vlc-record-5-s-now-.ts").exists());
        new File(dir, "vlc-record-5-s-now-.ts").delete();
        JSONArray list = new JSONArray(Recorder.listJson(ctx));
        assertEquals(3, list.length());
        assertEquals("Match: A/B", list.getJSONObject(0).getString("name"));
        // record-2 takes its name from the text between "-s-" and the final "-" of its raw name,
        // and its listed size is 376 bytes.
        assertEquals("Evening News", list.getJSONObject(1).getString("name"));
        assertEquals(376, list.getJSONObject(1).getLong("size"));
        assertEquals("Recording", list.getJSONObject(2).getString("name"));
        assertFalse(list.getJSONObject(0).getBoolean("saved"));
    }

    @Test public void namesThatEscapeTheFolderAreRefused() throws Exception {
        File f = file("Show - 2026-12-16 20.00.ts", new byte[188], System.currentTimeMillis());
        new File(dir.getParentFile(), "outside.ts").createNewFile();
        // null, the empty name, parent references, either path separator and a file that does not
        // exist all resolve to null.
        for (String bad : new String[] { null, "", "../outside.ts", "..", "a/b.ts", "a\\b.ts", "missing.ts" })
            assertNull(bad, Recorder.resolve(ctx, bad));
        assertEquals(f, Recorder.resolve(ctx, f.getName()));
        assertFalse(Recorder.delete(ctx, "../outside.ts"));
        assertTrue(new File(dir.getParentFile(), "outside.ts").exists());
        assertTrue(Recorder.delete(ctx, f.getName()));
        assertFalse(f.exists());
        // A second delete of the same name returns false.
        assertFalse(Recorder.delete(ctx, f.getName()));
    }

    @Test public void finishLaterTrimsTheStartAndRemuxesOnceNoPlayerPlays() throws Exception {
        byte[] seg = segment();
        // Dropping the first three packets removes the PAT, PMT and keyframe, so the file starts
        // inside a frame group.
        byte[] cut = Arrays.copyOfRange(seg, 3 * 188, seg.length);      // starts inside a frame group
        File ts = file("Show - 2026-12-16 20.00.ts", cut, System.currentTimeMillis());
        Recorder.finishLater(ctx, ts);
        // Recorder.players is still 1 from setUp, so the .ts stays.
        Thread.sleep(1500);
        assertTrue(ts.exists());                                        // waits while a player plays
        Recorder.players = 0;
        File mp4 = new File(dir, "Show - 2026-12-16 20.00.mp4");
        // Setting players to 0 lets the waiting work go ahead; until gives it up to 10 s to write
        // the .mp4.
        assertTrue(VlcPlayerActivityTest.until(mp4::isFile));
        // Gives the background step time to remove the source file after writing the .mp4.
        Thread.sleep(300);
        assertFalse(ts.exists());
        ByteArrayOutputStream clean = new ByteArrayOutputStream();
        // In cut, packets 24 and 25 are the second PAT and PMT, and packet 26 is the next
        // keyframe. The expected output is therefore cut from packet 24 onward.
        clean.write(cut, 24 * 188, 2 * 188);                            // the tables in front
        clean.write(cut, 26 * 188, cut.length - 26 * 188);              // from the next IDR frame
        assertArrayEquals(clean.toByteArray(), Files.readAllBytes(mp4.toPath()));
    }

    @Test public void findStartCutsVideoBeforeTheFirstKeyframeAndKeepsACleanStream() throws Exception {
        byte[] seg = segment();
        File clean = file("clean.ts", seg, System.currentTimeMillis());
        // A stream that already starts with PAT, PMT and keyframe needs no trim. copyClean returns
        // 0 and copies every byte unchanged.
        Exporter.Start s = Exporter.findStart(clean);
        assertFalse(s.trimmed);
        assertEquals(0, s.offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, Exporter.copyClean(clean, out));
        assertArrayEquals(seg, out.toByteArray());
        File cut = file("cut.ts", Arrays.copyOfRange(seg, 3 * 188, seg.length), System.currentTimeMillis());
        s = Exporter.findStart(cut);
        assertTrue(s.trimmed);
        // Packet 26 of cut is packet 29 of seg, the second keyframe. pat and pmt are the tables
        // sent just before it, at seg packets 27 and 28.
        assertEquals(26 * 188, s.offset);
        assertArrayEquals(Arrays.copyOfRange(seg, 27 * 188, 28 * 188), s.pat);
        assertArrayEquals(Arrays.copyOfRange(seg, 28 * 188, 29 * 188), s.pmt);
        Exporter.useRai = false;                                        // the payload alone tells an IDR frame
        // The finally block restores the default, so other tests still see useRai true.
        try { assertEquals(26 * 188, Exporter.findStart(cut).offset); } finally { Exporter.useRai = true; }
    }

    @Test public void aKeyframeStartCodeEndingThePacketIsSeen() {
        // Each array is a PES header followed by the start code 0 0 0 1, whose following byte is
        // the last byte of the data. fullFrame must therefore look at that final byte: idr and sps
        // count as a full frame, while slice does not.
        byte[] idr = { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 1, 0x65 };
        assertTrue(Exporter.fullFrame(idr, 0, idr.length, 0x1B));
        byte[] sps = { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 1, 0x67 };
        assertTrue(Exporter.fullFrame(sps, 0, sps.length, 0x1B));
        byte[] slice = { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 1, 0x41 };
        assertFalse(Exporter.fullFrame(slice, 0, slice.length, 0x1B));
    }
}
