package site.dorvero.tv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loopback relay for live TV streams.
 *
 * Opens one upstream connection per session, writes the MPEG-TS bytes into
 * chunk files in a cache dir, and re-serves them over HTTP on 127.0.0.1. A
 * keyframe index (stream offset plus arrival wall time) over the retained
 * chunks lets playback start at a point in the past, and the same bytes feed
 * on-demand recording.
 *
 * At most one session is alive; {@link #close()} drops the upstream
 * connection and deletes the cache directory on a background thread.
 */
final class Relay {

    /** User-Agent sent upstream. */
    static final String UA = "VLC/3.0.22 LibVLC/3.0.22";

    private static Relay inst;

    /** At most one session is alive. */
    private Session cur;
    private ServerSocket server;
    private int port;
    private int nextId = 1;
    private File baseDir;

    static synchronized Relay get() {
        if (inst == null) inst = new Relay();
        return inst;
    }

    private Relay() {}

    synchronized void setup(File dir) { baseDir = dir; }

    /** Start the loopback listener ahead of the first open. */
    void warm() { try { ensureServer(); } catch (IOException ignored) { } }

    private synchronized void ensureServer() throws IOException {
        if (server != null && !server.isClosed()) return;
        // Port 0 picks a free ephemeral port; backlog 8; bound to loopback only.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        final ServerSocket ss = server;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Exits only once the socket is closed; any other accept error loops straight
                // back.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        // One thread per client, because pump blocks for as long as the stream
                        // plays.
                        Thread ct = new Thread(new Runnable() { public void run() { serve(s); } }, "relay-client");
                        ct.setDaemon(true);
                        ct.start();
                    } catch (IOException e) { /* closed or transient */ }
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Start a session for an upstream channel URL, returning its id. If a live
     * session already targets the same URL it is REUSED (its buffer is kept and
     * its retention limits updated). A new URL tears down the old session.
     */
    synchronized int open(String upstreamUrl, long keepMs, long keepBytes) throws IOException {
        ensureServer();
        // A closed or failed session is never reused, even for the same URL.
        if (cur != null && cur.url.equals(upstreamUrl) && !cur.closed && cur.failCode == 0) {
            // Same channel already relaying: keep the buffer, just refresh the retention knobs.
            cur.keepMs = keepMs;
            cur.keepBytes = keepBytes;
            return cur.id;
        }
        closeNow();
        File cache = new File(baseDir == null ? new File(System.getProperty("java.io.tmpdir")) : baseDir, "ts" + nextId);
        // nextId restarts at 1 with each new Relay, so a directory of the same name may already
        // hold files from earlier.
        deleteTree(cache);
        cache.mkdirs();
        Session s = new Session(nextId++, upstreamUrl, cache, keepMs, keepBytes);
        cur = s;
        s.start();
        return s.id;
    }

    /** Tear down whatever is playing now and delete its cache off-thread. Safe to call repeatedly. */
    synchronized void close() { closeNow(); }

    /** Tear down only if the given session <b>id</b> is still current. */
    synchronized void close(int id) { if (cur != null && cur.id == id) closeNow(); }

    private void closeNow() {
        if (cur == null) return;
        final Session s = cur;
        // Cleared before shutting, so session(id) returns null and new requests for this id get
        // 404.
        cur = null;
        s.shut();
    }

    /** Wipe every leftover cache dir under the base dir. */
    static void cleanup(File baseDir) {
        // A null base dir or one that cannot be listed is a no-op.
        File[] kids = baseDir == null ? null : baseDir.listFiles();
        if (kids == null) return;
        for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file, so this also deletes single files.
        if (kids != null) for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
        f.delete();
    }

    /** Current session by id, or null if it has been superseded / closed. */
    synchronized Session session(int id) { return cur != null && cur.id == id ? cur : null; }

    /** Current session, or null. */
    synchronized Session current() { return cur; }

    // ---------------- URLs for the player ----------------

    String liveUrl(int id) { return "http://127.0.0.1:" + port + "/s/" + id + "/live"; }

    /** URL that starts playback at the given stream offset. */
    String urlAt(int id, long offset) {
        return "http://127.0.0.1:" + port + "/s/" + id + "/o/" + offset;
    }

    // ---------------- loopback HTTP server ----------------

    /**
     * Minimal HTTP/1.0 server, one request per connection. Two paths only:
     *   GET /s/{id}/live   → from the latest keyframe
     *   GET /s/{id}/o/{p}  → from stream offset p
     *
     * Unknown sessions get 404; a session without data after 20s gets its
     * failure code, or 504.
     */
    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(15000);
            java.io.InputStream in = s.getInputStream();
            StringBuilder req = new StringBuilder();
            int b, lines = 0;
            // The request read stops at a blank line, 8192 chars or 64 lines, with a 15 s timeout
            // per read.
            while ((b = in.read()) >= 0 && req.length() < 8192) {
                req.append((char) b);
                int n = req.length();
                if ((n >= 4 && req.substring(n - 4).equals("\r\n\r\n")) || (b == '\n' && ++lines > 64)) break;
            }
            s.setSoTimeout(0);
            // Only the request line is used; headers are ignored.
            String line = req.length() > 0 ? req.toString().split("\r\n", 2)[0] : "";
            String[] parts = line.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = s.getOutputStream();
            String[] p = path.split("/");
            Session sess = null; long pos = 0; boolean live = true;
            try {
                // p[0] is "" (path starts with '/'); then s, {id}, then o, {offset}.
                if (p.length >= 4 && "s".equals(p[1])) {
                    sess = session(Integer.parseInt(p[2]));
                    // Any fourth segment other than "o" is served as live.
                    if ("o".equals(p[3]) && p.length >= 5) { pos = Long.parseLong(p[4]); live = false; }
                }
            } catch (NumberFormatException ignored) { sess = null; }
            // Unknown/superseded session or malformed path.
            if (sess == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            // Wait for the first upstream bytes; if they still aren't there, answer with an error status.
            long deadline = System.currentTimeMillis() + 20000;
            while (!sess.ready() && sess.failCode == 0 && !sess.closed && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            if (!sess.ready()) {
                // A terminal fail code is sent as the HTTP status; otherwise 504.
                out.write(("HTTP/1.0 " + (sess.failCode != 0 ? sess.failCode : 504) + " Error\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
                return;
            }
            out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            sess.pump(out, pos, live, null);
        } catch (Throwable ignored) {
            // client went away or I/O failed
        } finally {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // ---------------- one relay session ----------------

    final class Session {
        final int id;
        final String url;
        final File dir;
        volatile boolean closed = false;
        /** Terminal failure code answered to clients, 0 = none. */
        volatile int failCode = 0;
        /** Wall time of first received byte; 0 until ready. */
        volatile long gotData = 0;
        /** Wall time of the most recent received byte. */
        volatile long lastData = 0;

        /** Retention knobs, set from the caller at open. */
        volatile long keepMs, keepBytes;

        private final Object lock = new Object();
        private final ArrayList<Chunk> chunks = new ArrayList<Chunk>();
        /** Keyframe index: {ts offset, wall time}, ascending. */
        private final ArrayList<long[]> keys = new ArrayList<long[]>();
        /** Total bytes ever written; stable ts coordinate. */
        private long head = 0;
        /** Oldest byte still on disk (after retention trim); ts offsets below are gone. */
        private long tail = 0;
        /** ts offset one past the last scanned whole packet. */
        private long pktHead = 0;

        private FileOutputStream out;
        private Chunk wc;
        private HttpURLConnection conn;
        private Thread reader;
        Recording rec;

        // PAT/PMT learning, so every pump can start with the program tables.
        private final byte[] part = new byte[188];   // straddling-packet carry
        private int partLen = 0;
        private int pmtPid = -1, vPid = -1, vType = 0;
        /** 188-byte PAT and PMT packets captured verbatim from the stream. */
        private byte[] pat, pmt;

        Session(int id, String url, File dir, long keepMs, long keepBytes) {
            this.id = id; this.url = url; this.dir = dir;
            this.keepMs = keepMs; this.keepBytes = keepBytes;
        }

        void start() {
            reader = new Thread(new Runnable() { public void run() { readLoop(); } }, "relay-upstream");
            reader.setDaemon(true);
            reader.start();
        }

        /** Stop everything; cache directory is deleted asynchronously. */
        void shut() {
            closed = true;
            Recording r = rec;
            // Set before waking the lock so recording pumps see the stop.
            if (r != null) r.stop = true;
            HttpURLConnection c = conn;
            if (c != null) { try { c.disconnect(); } catch (Throwable ignored) { } }
            // Wakes pumps blocked in waitLock so they notice closed.
            synchronized (lock) { lock.notifyAll(); }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Runs off the caller's thread: stop the recording, give the reader up to 3 s
                    // to stop writing, then delete the chunk files.
                    stopRecording();
                    try { if (reader != null) reader.join(3000); } catch (InterruptedException ignored) { }
                    deleteTree(dir);
                }
            }, "relay-clean");
            t.setDaemon(true);
            t.start();
        }

        // ---------------- upstream reader → cache files ----------------

        private InputStream connect() throws IOException {
            String u = url;
            for (int hop = 0; hop < 6; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setInstanceFollowRedirects(false);   // manual redirects, same headers on every hop
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("User-Agent", UA);
                c.setRequestProperty("Accept", "*/*");
                c.setRequestProperty("Icy-MetaData", "0");
                // conn is published before the closed check, so either shut() sees this connection
                // and disconnects it, or this check sees closed; a connect racing a shut cannot be
                // left open.
                conn = c;
                if (closed) { c.disconnect(); throw new IOException("closed"); }
                int code = c.getResponseCode();
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    // Location may be relative and is resolved against the URL of the current hop.
                    u = new URL(new URL(u), c.getHeaderField("Location")).toString();
                    c.disconnect();
                    continue;
                }
                if (code != 200 && code != 206) { c.disconnect(); throw new HttpError(code); }
                return c.getInputStream();
            }
            // Reached only after six redirects in a row.
            throw new HttpError(508);   // too many redirects
        }

        private void readLoop() {
            final byte[] buf = new byte[64 * 1024];
            int attempt = 0;
            while (!closed) {
                InputStream raw = null;
                try {
                    raw = connect();
                    // A new connection starts scanning with no carried partial packet.
                    partLen = 0;
                    int n;
                    while (!closed && (n = raw.read(buf)) > 0) {
                        take(buf, n);
                        attempt = 0;   // progress resets the backoff
                    }
                } catch (HttpError he) {
                    // Auth/not-found is terminal, as is any error before the first byte; anything later gets retried.
                    if (gotData == 0 || he.code == 401 || he.code == 403 || he.code == 404) {
                        fail(he.code); return;
                    }
                } catch (IOException e) {
                    // After the first byte an I/O error falls through to padding and a reconnect;
                    // before it, the session fails with 502 unless it was closed on purpose.
                    if (gotData == 0 && !closed) { fail(502); return; }
                } catch (Throwable t) {
                    fail(500); return;
                } finally {
                    if (raw != null) { try { raw.close(); } catch (IOException ignored) { } }
                    HttpURLConnection c = conn;
                    if (c != null) c.disconnect();
                }
                if (closed) break;
                // Upstream dropped. Seal any partial packet with padding so the stream stays
                // packet-aligned, then retry with backoff.
                padPartial();
                if (++attempt > 6) { fail(502); return; }
                // Backoff runs 500, 1000, 2000, 4000, 8000, 8000 ms for attempts 1 to 6; the 7th
                // failure in a row ends the session with 502.
                long wait = Math.min(8000, 500L << (attempt - 1));
                try { Thread.sleep(wait); } catch (InterruptedException e) { break; }
            }
            finishWrite();
        }

        private void fail(int code) {
            failCode = code;
            closed = true;
            finishWrite();
            synchronized (lock) { lock.notifyAll(); }
        }

        /** Pad a dangling partial packet (upstream cut mid-packet) to 188 with 0xFF stuffing. */
        private void padPartial() {
            if (partLen <= 0 || out == null) return;
            byte[] pad = new byte[188 - partLen];
            java.util.Arrays.fill(pad, (byte) 0xFF);
            try { take(pad, pad.length); } catch (IOException ignored) { }
            partLen = 0;
        }

        // ---------------- packet scanner ----------------

        private void take(byte[] buf, int n) throws IOException {
            long wall = System.currentTimeMillis();
            // Chunks roll only at the start of a read, so one chunk can pass 4 MiB (4,194,304
            // bytes) by up to one read, at most 64 KiB from readLoop.
            if (wc == null || wc.end - wc.start >= 4L << 20) newChunk(wall);
            out.write(buf, 0, n);
            // head is advanced only after scan, so it is still the stream offset of buf[0] here;
            // scan's packet offsets depend on this order.
            long base = head;   // ts offset of buf[0]
            scan(buf, n, base, wall);
            synchronized (lock) {
                head += n;
                wc.end = head;
                if (gotData == 0) gotData = wall;
                lastData = wall;
                lock.notifyAll();
            }
        }

        private void newChunk(long wall) throws IOException {
            if (out != null) out.close();
            Chunk c = new Chunk(head, wall, new File(dir, head + ".ts"));
            out = new FileOutputStream(c.f);
            synchronized (lock) {
                chunks.add(c);
                wc = c;
                trim(wall);
            }
        }

        private void finishWrite() {
            try { if (out != null) out.close(); } catch (IOException ignored) { }
            out = null;
        }

        /** Drop whole chunks older than the retention window (always keep ≥2). */
        private void trim(long wall) {
            long retained = head - tail;
            // At least two chunks stay: the one being written and the newest sealed one.
            while (chunks.size() > 2) {
                // Chunk 0 got its last bytes around the time chunk 1 started, so measuring age
                // from chunks.get(1).t0 drops chunk 0 only once all of its bytes are older than
                // keepMs.
                boolean overAge = wall - chunks.get(1).t0 > keepMs;
                boolean overSize = retained > keepBytes;
                if (!overAge && !overSize) break;
                Chunk dead = chunks.remove(0);
                dead.f.delete();
                // Offsets below the new oldest chunk's start are gone for good; pump and
                // firstKeyFrom clamp against tail.
                tail = chunks.get(0).start;
                retained = head - tail;
            }
            // Trim the keyframe index in step so it never points at deleted bytes.
            while (!keys.isEmpty() && keys.get(0)[0] < tail) keys.remove(0);
        }

        private void scan(byte[] b, int n, long base, long wall) {
            int i = 0;
            if (partLen > 0) {
                i = Math.min(188 - partLen, n);
                System.arraycopy(b, 0, part, partLen, i);
                partLen += i;
                if (partLen < 188) return;
                // The carried packet began before buf[0]: before this call partLen was 188 - i, so
                // it starts 188 - i bytes below base. For example, 100 carried bytes plus i = 88
                // new ones give a packet at base - 100.
                packet(part, 0, base - (188 - i), wall);
                partLen = 0;
            }
            while (i < n) {
                if (b[i] != 0x47) { i++; continue; }   // resync to sync byte
                if (i + 188 > n) {
                    partLen = n - i;
                    System.arraycopy(b, i, part, 0, partLen);
                    break;
                }
                packet(b, i, base + i, wall);
                i += 188;
            }
        }

        private void packet(byte[] b, int o, long tsOff, long wall) {
            pktHead = tsOff + 188;
            // The PID is 13 bits over bytes 1 and 2, and 0x40 in byte 1 is
            // payload_unit_start_indicator.
            int pid = ((b[o + 1] & 0x1F) << 8) | (b[o + 2] & 0xFF);
            boolean pusi = (b[o + 1] & 0x40) != 0;
            // afc 1 means payload only, 2 means adaptation field only, 3 means both, with the
            // adaptation length in byte 4. An offset at or past the packet end means there is no
            // usable payload.
            int afc = (b[o + 3] >> 4) & 3;
            int pay = afc == 1 ? o + 4 : (afc == 3 ? o + 5 + (b[o + 4] & 0xFF) : -1);
            if (pay >= o + 188) pay = -1;

            if (pusi && pid == 0 && pay >= 0) {                      // PAT
                // Skips pointer_field and the bytes it counts, landing on table_id.
                int q = pay + 1 + (b[pay] & 0xFF);                  // pointer_field
                // q + 12 keeps every header field read below inside this packet.
                if (q + 12 <= o + 188 && b[q] == 0) {               // table_id 0
                    // section_length is 12 bits; the end excludes the 4-byte CRC and is clamped to
                    // this packet, so a section continuing into the next packet is only read up to
                    // here.
                    int end = Math.min(q + 3 + (((b[q + 1] & 0xF) << 8) | (b[q + 2] & 0xFF)) - 4, o + 188);
                    // Program entries are 4 bytes from q + 8. Program 0 maps the network PID and
                    // is skipped; the first real program sets the PMT PID.
                    for (int s = q + 8; s + 4 <= end; s += 4) {
                        int prog = ((b[s] & 0xFF) << 8) | (b[s + 1] & 0xFF);
                        if (prog != 0) {
                            pmtPid = ((b[s + 2] & 0x1F) << 8) | (b[s + 3] & 0xFF);
                            // The PAT is kept only when it names a program, so pump never sends a
                            // PAT without a PMT PID.
                            pat = java.util.Arrays.copyOfRange(b, o, o + 188);
                            break;
                        }
                    }
                }
            } else if (pusi && pid == pmtPid && pay >= 0) {          // PMT
                int q = pay + 1 + (b[pay] & 0xFF);
                if (q + 12 <= o + 188 && b[q] == 2) {
                    int end = Math.min(q + 3 + (((b[q + 1] & 0xF) << 8) | (b[q + 2] & 0xFF)) - 4, o + 188);
                    // program_info_length bytes of descriptors come before the elementary stream
                    // loop.
                    int pil = ((b[q + 10] & 0xF) << 8) | (b[q + 11] & 0xFF);
                    // Each entry is 5 bytes plus its ES_info_length.
                    for (int s = q + 12 + pil; s + 5 <= end; s += 5 + ((b[s + 3] & 0xF) << 8 | (b[s + 4] & 0xFF))) {
                        int type = b[s] & 0xFF;
                        int ep = ((b[s + 1] & 0x1F) << 8) | (b[s + 2] & 0xFF);
                        if (type == 0x1B || type == 0x24 || type == 0x01 || type == 0x02) {
                            // First video stream (H.264, HEVC, MPEG-1/2) wins.
                            vPid = ep; vType = type;
                            break;
                        }
                    }
                    // The PMT is kept even when no video entry was found.
                    pmt = java.util.Arrays.copyOfRange(b, o, o + 188);
                }
            } else if (pusi && pid == vPid && vPid >= 0) {
                // Keyframe index, video PID only: either the adaptation field's
                // random_access_indicator is set, or the payload starts a full frame.
                boolean key = (afc == 2 || afc == 3) && (b[o + 4] & 0xFF) > 0 && (b[o + 5] & 0x40) != 0;
                if (!key && pay >= 0) key = Exporter.fullFrame(b, pay, o + 188, vType);
                if (key) synchronized (lock) {
                    // Skips a second entry at the same offset.
                    if (keys.isEmpty() || keys.get(keys.size() - 1)[0] != tsOff) {
                        keys.add(new long[]{tsOff, wall});
                    }
                }
            }
        }

        // ---------------- point-in-time queries ----------------

        /** Milliseconds the window currently spans (0 if empty). */
        long keptMs() {
            synchronized (lock) {
                if (keys.isEmpty()) return 0;
                // The span is measured from the oldest indexed keyframe, not from tail.
                return Math.max(0, System.currentTimeMillis() - keys.get(0)[1]);
            }
        }

        /** Offset to resume at for "now minus rewindMs": latest keyframe at/before that instant (clamped to oldest kept). */
        Point pointFor(long rewindMs) {
            // A negative rewind is treated as now.
            long target = System.currentTimeMillis() - Math.max(0, rewindMs);
            synchronized (lock) {
                if (keys.isEmpty()) return null;
                long[] pick = keys.get(0);
                // Scans newest first for the latest keyframe at or before target; if all are
                // newer, the oldest is used.
                for (int i = keys.size() - 1; i >= 0; i--) {
                    if (keys.get(i)[1] <= target) { pick = keys.get(i); break; }
                }
                return new Point(pick[0], pick[1]);
            }
        }

        boolean ready() { return gotData > 0; }

        long startedAt() { return gotData; }

        // ---------------- server/recorder byte pump ----------------

        /**
         * Stream the cache from {@code from} until the session is closed with nothing
         * left to send, or {@code rec.stop}. When {@code liveFollow}, start at the latest
         * keyframe instead, or at the last whole packet if that keyframe is older than 15s.
         */
        void pump(OutputStream out, long from, boolean liveFollow, Recording rec) throws IOException {
            long pos;
            synchronized (lock) {
                // Wait for the first byte if we were called before readLoop delivered.
                long deadline = System.currentTimeMillis() + 15000;
                while (!closed && gotData == 0 && System.currentTimeMillis() < deadline) waitLock(500);
                if (liveFollow) {
                    long wall = System.currentTimeMillis();
                    // Live playback starts at the newest keyframe. With no keyframe, or one older
                    // than 15 s, it starts at the last whole packet instead.
                    from = keys.isEmpty() ? pktHead : keys.get(keys.size() - 1)[0];
                    if (!keys.isEmpty() && wall - keys.get(keys.size() - 1)[1] > 15000) {
                        from = pktHead;
                    }
                }
                // A requested offset below tail moves to the first kept keyframe, or to the last
                // packet boundary if none is kept.
                pos = Math.max(from, firstKeyFrom(tail));   // never serve bytes already evicted
            }
            // Send the program tables first so the stream can be demuxed from any offset.
            byte[] pat = this.pat, pmt = this.pmt;
            if (pat != null && pmt != null) { out.write(pat); out.write(pmt); }
            byte[] buf = new byte[64 * 1024];
            RandomAccessFile rw = null;
            Chunk rwChunk = null;
            try {
                while (rec == null || !rec.stop) {
                    Chunk read;
                    long lim;
                    synchronized (lock) {
                        while (pos >= head && !closed && (rec == null || !rec.stop)) waitLock(1000);
                        // Reached only when closed or stopped with nothing unread.
                        if (pos >= head) return;                  // caught up and nothing more coming
                        if (pos < tail) pos = firstKeyFrom(tail); // window slid past us
                        // Reads stop at this snapshot of head; bytes written later are picked up
                        // on the next pass.
                        lim = head;
                        read = chunkAt(pos);
                    }
                    if (read == null) return;
                    if (read != rwChunk) {
                        if (rw != null) { rw.close(); }
                        // File IO happens outside the lock.
                        rw = new RandomAccessFile(read.f, "r");
                        rwChunk = read;
                    }
                    long chunkLim = Math.min(lim, read.end);
                    rw.seek(pos - read.start);
                    while (pos < chunkLim) {
                        int want = (int) Math.min(buf.length, chunkLim - pos);
                        int r = rw.read(buf, 0, want);
                        if (r <= 0) break;
                        out.write(buf, 0, r);
                        pos += r;
                        if (rec != null) rec.bytes += r;
                    }
                    // A chunk that is no longer being written is done with.
                    if (chunkLim == read.end && read != wc) { rw.close(); rw = null; rwChunk = null; }
                }
            } finally {
                if (rw != null) rw.close();
            }
        }

        private void waitLock(long ms) {
            try { lock.wait(ms); } catch (InterruptedException ignored) { }
        }

        /** First indexed keyframe offset ≥ from, else the later of from and the last whole packet boundary. */
        private long firstKeyFrom(long from) {
            for (int i = 0; i < keys.size(); i++) if (keys.get(i)[0] >= from) return keys.get(i)[0];
            // With no keyframe at or after from, uses the last whole-packet boundary, never less
            // than from.
            return Math.max(from, Math.min(pktHead, head));
        }

        private Chunk chunkAt(long pos) {
            for (int i = chunks.size() - 1; i >= 0; i--) {
                Chunk c = chunks.get(i);
                // An offset exactly at the end of a sealed chunk belongs to the next chunk, or to
                // none if this is the last.
                if (pos >= c.start) return pos < c.end || c == wc ? c : (i + 1 < chunks.size() ? chunks.get(i + 1) : null);
            }
            // pos is below every kept chunk: use the oldest.
            return chunks.isEmpty() ? null : chunks.get(0);
        }

        // ---------------- on-demand recording ----------------

        /** Record from the latest keyframe at/before wall time {@code sinceMs} (or the oldest kept one). */
        boolean startRecording(final File out, long sinceMs) {
            // Only one recording runs per session; a running one is stopped and joined first.
            stopRecording();
            long from;
            synchronized (lock) {
                if (closed) return false;
                from = -1;
                for (int i = keys.size() - 1; i >= 0; i--) {
                    if (keys.get(i)[1] <= sinceMs) { from = keys.get(i)[0]; break; }
                }
                // -1 means no keyframe yet, and the recording thread then waits for the first one.
                if (from < 0) from = keys.isEmpty() ? -1 : keys.get(0)[0];   // no keyframe yet → wait for one
            }
            final Recording r = new Recording(out);
            rec = r;
            final long startPos = from;
            r.thread = new Thread(new Runnable() {
                public void run() {
                    BufferedOutputStream bos = null;
                    try {
                        bos = new BufferedOutputStream(new FileOutputStream(out), 256 * 1024);
                        long from = startPos;
                        if (from < 0) {
                            synchronized (lock) {
                                while (keys.isEmpty() && !closed && !r.stop) waitLock(500);
                                // If the wait ended by close or stop with still no keyframe,
                                // starting at head makes pump return without writing stream bytes.
                                from = keys.isEmpty() ? head : keys.get(0)[0];
                            }
                        }
                        pump(bos, from, false, r);
                    } catch (Throwable t) {
                        r.error = true;
                    } finally {
                        try {
                            if (bos != null) {
                                bos.close();
                                // Truncate to whole 188-byte packets.
                                RandomAccessFile raf = new RandomAccessFile(out, "rw");
                                // Drops a trailing partial packet; for example 1,000 bytes become
                                // 940, which is five packets.
                                try { raf.setLength((raf.length() / 188) * 188); } finally { raf.close(); }
                            }
                        } catch (IOException ignored) { }
                        r.done = true;
                    }
                }
            }, "relay-record");
            r.thread.setDaemon(true);
            r.thread.start();
            return true;
        }

        Recording stopRecording() {
            Recording r = rec;
            rec = null;
            if (r != null) {
                r.stop = true;
                synchronized (lock) { lock.notifyAll(); }
                try { r.thread.join(4000); } catch (InterruptedException ignored) { }
            }
            return r;
        }

        boolean recording() { return rec != null; }
    }

    /** State of a background recording. */
    static final class Recording {
        final File file;
        volatile boolean stop = false, done = false, error = false;
        volatile long bytes = 0;
        Thread thread;
        Recording(File file) { this.file = file; }
    }

    private static final class HttpError extends IOException {
        final int code;
        HttpError(int code) { super("HTTP " + code); this.code = code; }
    }

    private static final class Chunk {
        final long start;
        long end;
        final long t0;
        final File f;
        /**
         * A chunk starts empty, with end equal to start; take advances end.
         */
        Chunk(long start, long t0, File f) { this.start = start; this.end = start; this.t0 = t0; this.f = f; }
    }

    static final class Point {
        final long offset, at;
        Point(long o, long a) { offset = o; at = a; }
    }
}
