/*
 * Stand-in for the IPTV provider whose stream URLs the page hands to the player, which can't be
 * had here: plain HTTP on a loopback port, from a small JSON config
 *   {"users": {"user": "pass"}, "live": {"1": "ts", "2": "hls"}, "movie": {"7": "file"},
 *    "series": {"8": "file"}, "rate": bytesPerSecond}
 * /live/<user>/<pass>/<id>.ts is an endless MPEG-TS made in real time (PAT, PMT, one H.264 video
 * PID at 25 frames a second, an IDR frame flagged as a random access point every second);
 * /live/.../<id>.m3u8 is a live playlist of 2 s segments for channels configured as "hls";
 * /movie/... and /series/... serve the configured files (relative to the config) with Range
 * support at "rate". Like many providers it first redirects each stream request to a tokened URL.
 * Unknown credentials get 401, unknown ids 404.
 */
package site.dorvero.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class IptvServer {
    private static final Pattern PATH = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(?:/(\\d+))?\\.([A-Za-z0-9]+)");
    private static final int FPS = 25, PMT_PID = 0x100, VIDEO_PID = 0x101;
    private final HttpServer server;

    public IptvServer(final File config) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                try { serve(new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8")), config, ex); }
                catch (Exception e) { /* the client went away */ }
                finally { ex.close(); }
            }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static void serve(JSONObject cfg, File config, HttpExchange ex) throws Exception {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) { status(ex, 404); return; }
        String kind = m.group(1), id = m.group(4), ext = m.group(6).toLowerCase();
        if (!m.group(3).equals(cfg.getJSONObject("users").optString(m.group(2), null))) { status(ex, 401); return; }
        String entry = cfg.optJSONObject(kind) == null ? null : cfg.getJSONObject(kind).optString(id, null);
        boolean live = kind.equals("live");
        if (entry == null || (live && m.group(5) == null && !ext.equals(entry.equals("hls") ? "m3u8" : "ts"))) {
            status(ex, 404);
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("t=")) {
            ex.getResponseHeaders().set("Location", ex.getRequestURI().getPath() + "?t=" + UUID.randomUUID());
            status(ex, 302);
            return;
        }
        if (!live) { file(ex, new File(config.getParentFile(), entry), cfg.optLong("rate", 0)); return; }
        if (m.group(5) != null) {                     // one HLS segment
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            new Ts().run(ex.getResponseBody(), Long.parseLong(m.group(5)) * 2 * FPS, 2 * FPS, false);
        } else if (ext.equals("m3u8")) {
            long seq = System.currentTimeMillis() / 2000;
            StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + (seq - 2) + "\n");
            for (long s = seq - 2; s <= seq; s++)
                pl.append("#EXTINF:2.0,\n").append(m.group(4)).append('/').append(s).append(".ts?").append(query).append('\n');
            byte[] b = pl.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } else {
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            new Ts().run(ex.getResponseBody(), 0, Long.MAX_VALUE, true);
        }
    }

    private static void status(HttpExchange ex, int code) throws IOException { ex.sendResponseHeaders(code, -1); }

    /** A file with Range support, paced at rate bytes a second (0: unpaced). */
    private static void file(HttpExchange ex, File f, long rate) throws Exception {
        if (!f.isFile()) { status(ex, 404); return; }
        long len = f.length(), from = 0, to = len - 1;
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean range = r.matches() && (r.group(1).length() > 0 || r.group(2).length() > 0);
        if (range) {
            if (r.group(1).length() == 0) from = Math.max(0, len - Long.parseLong(r.group(2)));
            else { from = Long.parseLong(r.group(1)); if (r.group(2).length() > 0) to = Math.min(to, Long.parseLong(r.group(2))); }
            if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + len); status(ex, 416); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range ? 206 : 200, to - from + 1);
        OutputStream out = ex.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            byte[] buf = new byte[8192];
            long t0 = System.currentTimeMillis(), sent = 0;
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                out.write(buf, 0, n);
                left -= n;
                sent += n;
                if (rate > 0) Thread.sleep(Math.max(0, sent * 1000 / rate - (System.currentTimeMillis() - t0)));
            }
        }
    }

    /** Writes H.264 in MPEG-TS: one packet a frame, tables ahead of every IDR frame. */
    static final class Ts {
        private final int[] cc = new int[0x2000];

        void run(OutputStream out, long first, long frames, boolean realTime) throws Exception {
            long t0 = System.currentTimeMillis();
            for (long f = first; f < first + frames; f++) {
                boolean idr = f % FPS == 0;
                if (idr) { out.write(section(0, new byte[] { 0, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID }));
                    out.write(section(PMT_PID, new byte[] { 2, 0, 1, (byte) 0xC1, 0, 0, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID,
                            (byte) 0xF0, 0, 0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0 })); }
                out.write(frame(f, idr));
                out.flush();
                if (realTime) Thread.sleep(Math.max(0, (f - first + 1) * 1000 / FPS - (System.currentTimeMillis() - t0)));
            }
        }

        /** A PSI section (table id first, CRC added) in one packet. */
        private byte[] section(int pid, byte[] body) {
            byte[] p = header(pid, 0x10);
            p[4] = 0;                                   // pointer field
            p[5] = body[0];
            int len = body.length - 1 + 4;              // after the length field, with the CRC
            p[6] = (byte) (0xB0 | len >> 8);
            p[7] = (byte) len;
            System.arraycopy(body, 1, p, 8, body.length - 1);
            int end = 8 + body.length - 1, crc = crc(p, 5, end);
            for (int i = 0; i < 4; i++) p[end + i] = (byte) (crc >>> (24 - 8 * i));
            return p;
        }

        /** One frame: a PES with an IDR access unit (SPS, PPS, IDR slice) or a non-IDR slice. */
        private byte[] frame(long f, boolean idr) {
            long pts = 90000L / FPS * f + 90000;
            byte[] es = idr ? new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84 }
                    : new byte[] { 0, 0, 0, 1, 0x41, (byte) 0x9A, 0x02, (byte) (f & 0x7F) };
            byte[] pes = new byte[14 + es.length];
            pes[2] = 1; pes[3] = (byte) 0xE0; pes[6] = (byte) 0x80; pes[7] = (byte) 0x80; pes[8] = 5;
            pes[9] = (byte) (0x21 | (pts >> 29) & 0x0E); pes[10] = (byte) (pts >> 22);
            pes[11] = (byte) ((pts >> 14) | 1); pes[12] = (byte) (pts >> 7); pes[13] = (byte) ((pts << 1) | 1);
            System.arraycopy(es, 0, pes, 14, es.length);
            byte[] p = header(VIDEO_PID, 0x30);
            int af = 183 - pes.length;                  // adaptation field: flags, then stuffing
            p[4] = (byte) af;
            p[5] = (byte) (idr ? 0x40 : 0);             // random_access_indicator
            System.arraycopy(pes, 0, p, 5 + af, pes.length);
            return p;
        }

        private byte[] header(int pid, int afc) {
            byte[] p = new byte[188];
            java.util.Arrays.fill(p, (byte) 0xFF);
            p[0] = 0x47;
            p[1] = (byte) (0x40 | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) (afc | cc[pid]);
            cc[pid] = (cc[pid] + 1) & 0xF;
            return p;
        }

        /** CRC-32/MPEG-2 over b[from..to). */
        private static int crc(byte[] b, int from, int to) {
            int c = 0xFFFFFFFF;
            for (int i = from; i < to; i++) {
                c ^= (b[i] & 0xFF) << 24;
                for (int k = 0; k < 8; k++) c = (c << 1) ^ (c < 0 ? 0x04C11DB7 : 0);
            }
            return c;
        }
    }
}
