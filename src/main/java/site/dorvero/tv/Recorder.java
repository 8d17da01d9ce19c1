package site.dorvero.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Self-recordings kept in the app's Movies/Recordings folder. Raw VLC capture files
 * ("vlc-record*") found there are renamed to descriptive names and later re-muxed from ".ts"
 * to ".mp4" on a background queue.
 *
 * File naming: "<name> - <yyyy-MM-dd HH.mm>.<ext>". A small SharedPreferences map ties each
 * file to a display name, the start time and the content kind, and is pruned to what actually
 * exists on disk.
 */
final class Recorder {
    /** Only start a recording when at least this much space is free (~1 GB). */
    static final long MIN_FREE_START = 1024L * 1024L * 1024L;
    /** Once a recording is running, stop it when less than this is left (~300 MB). */
    static final long MIN_FREE_KEEP = 300L * 1024L * 1024L;

    private static final String PREFS = "recordings";
    private static final String VLC_PREFIX = "vlc-record";

    // busy    = a recording is currently being written.
    // players = number of active players; background re-mux jobs wait while it is above zero.
    static volatile boolean busy = false;
    /**
     * Volatile so the trim thread sees the latest count.
     */
    static volatile int players = 0;

    // A single low-priority daemon thread runs the queued trim + re-mux jobs one at a time.
    private static final ExecutorService TRIM = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "recording-trim");
            // Daemon, so a queued job doesn't keep the process alive. Minimum priority keeps it
            // behind playback.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });
    /**
     * Synchronized because callers add on their own threads while the trim thread removes.
     */
    private static final Set<String> QUEUED =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Queue a ".ts" file to be start-trimmed and re-muxed in the background, one at a time.
     * Safe to call many times for the same file (deduplicated). The job waits up to 6 h while
     * any player is active, then runs cleanStart and toMp4.
     */
    static void finishLater(final Context app, final File file) {
        if (!isTs(file.getName())) return;
        // A path already queued is skipped. It is removed in finally, so the same file can be
        // queued again once its job has ended, for example after a refused re-mux.
        if (!QUEUED.add(file.getAbsolutePath())) return;
        TRIM.execute(new Runnable() {
            public void run() {
                try {
                    // Wait (bounded) until no player is active.
                    for (int i = 0; players > 0 && i < 21600; i++) Thread.sleep(1000);
                    // A failed trim still goes on to the re-mux of the untrimmed file.
                    try { cleanStart(file); } catch (Throwable ignored) {}
                    toMp4(app, file);
                } catch (Throwable ignored) {
                    // best-effort background trim
                } finally {
                    QUEUED.remove(file.getAbsolutePath());
                }
            }
        });
    }

    private Recorder() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The recordings folder, created up front, or null if storage is unavailable. */
    static File dir(Context context) {
        File base = null;
        try { base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES); }
        catch (Throwable ignored) {}
        // When external storage can't be used, recordings go under the app's internal files
        // folder.
        if (base == null) base = new File(context.getFilesDir(), "Movies");
        File d = new File(base, "Recordings");
        // If the folder can't be created, the result is null, and callers treat that as no
        // recordings.
        if (!d.isDirectory() && !d.mkdirs()) return null;
        return d;
    }

    /** Free bytes on the volume holding {@code dir}, or 0 when it can't be read. */
    static long freeBytes(File dir) {
        // An unreadable volume reports 0, which is below both free-space limits.
        try { return dir.getUsableSpace(); } catch (Throwable t) { return 0L; }
    }

    /** Bytes used by all files in the recordings folder. */
    static long usedBytes(Context context) {
        File d = dir(context);
        long sum = 0L;
        File[] files = (d == null) ? null : d.listFiles();
        if (files != null) {
            for (File f : files) if (f.isFile()) sum += f.length();
        }
        return sum;
    }

    /**
     * Store the name, start time and kind of an in-flight recording; {@link #adopt} uses them
     * to name and register the capture file.
     */
    static void begin(Context context, String name, long epochMs, String kind) {
        try {
            JSONObject o = new JSONObject();
            o.put("n", name == null ? "Recording" : name);
            o.put("at", epochMs);
            // A missing name falls back to "Recording" and a missing or empty kind to "live".
            o.put("k", kind == null || kind.length() == 0 ? "live" : kind);
            prefs(context).edit().putString("session", o.toString()).apply();
        } catch (Exception ignored) { }
    }

    private static JSONObject meta(Context context) {
        // An unreadable map is treated as empty.
        try { return new JSONObject(prefs(context).getString("meta", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Rename raw VLC capture files in the recordings folder to descriptive names, register them
     * in the map and queue them for re-mux. While recording, the newest capture file is left
     * alone. Empty capture files are deleted once they are older than 30 s. Returns the number
     * of files renamed.
     */
    static synchronized int adopt(Context context) {
        File staging = dir(context);
        File[] files = (staging == null) ? null : staging.listFiles();
        if (files == null) return 0;
        JSONObject session = null;
        // Without a stored session, or one that doesn't parse, session stays null and every
        // capture file uses its own name.
        try { session = new JSONObject(prefs(context).getString("session", "")); }
        catch (Exception ignored) { }
        // The newest capture file is the one being written while recording.
        File newest = null;
        for (File f : files) if (f.isFile() && f.getName().startsWith(VLC_PREFIX)
                && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        JSONObject meta = meta(context);
        long now = System.currentTimeMillis();
        int moved = 0;
        for (File f : files) {
            if (!f.isFile() || !f.getName().startsWith(VLC_PREFIX)) continue;
            // While recording, the newest capture file is the one still open, so it is not
            // renamed.
            if (busy && f.equals(newest)) continue;          // being written
            if (f.length() == 0L) {                          // 0 B: maybe still opening, maybe empty
                // A 0-byte file gets 30 s to start receiving data before it is deleted.
                if (now - f.lastModified() > 30000L) f.delete();
                continue;
            }
            String name; long at; String kind;
            if (session != null
                    && f.lastModified() >= session.optLong("at", 0L) - 5000L) {
                name = session.optString("n", "Recording");
                at = session.optLong("at", f.lastModified());
                kind = session.optString("k", "live");
            } else {
                name = nameFromVlc(f.getName());
                at = f.lastModified();
                kind = "live";
            }
            File dest = unique(staging, safe(name) + " - " + stamp(at), extOf(f.getName()));
            // If the rename fails, the file keeps its capture name and is tried again on the next
            // adopt.
            if (!f.renameTo(dest)) continue;
            try {
                JSONObject e = new JSONObject();
                e.put("n", name); e.put("at", at); e.put("k", kind);
                meta.put(dest.getName(), e);
            } catch (Exception ignored) { }
            moved++;
            // Re-mux on the background queue (waits while a player is active).
            finishLater(context.getApplicationContext(), dest);
        }
        // Meta is written back only when at least one file was registered.
        if (moved > 0) prefs(context).edit().putString("meta", meta.toString()).apply();
        return moved;
    }

    /**
     * The saved recordings as a JSON array (file, name, at, kind, size, saved), newest first,
     * pruning map entries whose file no longer exists. Any ".ts" still needing a re-mux is
     * queued on the background thread.
     */
    static synchronized String listJson(Context context) {
        // Capture files are renamed first, so they are listed under their descriptive names.
        adopt(context);                            // rename leftover capture files first
        File d = dir(context);
        File[] files = (d == null) ? null : d.listFiles();
        JSONObject meta = meta(context);
        List<JSONObject> rows = new ArrayList<>();
        JSONObject kept = new JSONObject();
        if (files != null) {
            for (File f : files) {
                if (!f.isFile() || f.getName().startsWith(VLC_PREFIX)
                        || f.getName().startsWith(".")) continue;  // capture and temp files
                if (f.length() == 0L) continue;    // zero-byte file
                JSONObject e = meta.optJSONObject(f.getName());
                // Files marked "nomp4" are not queued again.
                if (isTs(f.getName()) && (e == null || !e.optBoolean("nomp4", false))) {
                    // While recording, only queue files untouched for at least 10 s.
                    if (!busy || System.currentTimeMillis() - f.lastModified() >= 10000L)
                        finishLater(context.getApplicationContext(), f);
                }
                try {
                    JSONObject o = new JSONObject();
                    o.put("file", f.getName());
                    o.put("name", e != null ? e.optString("n", f.getName()) : stripExt(f.getName()));
                    o.put("at", e != null ? e.optLong("at", f.lastModified()) : f.lastModified());
                    o.put("kind", e != null ? e.optString("k", "live") : "live");
                    o.put("size", f.length());
                    // "saved" is true only when an export URI exists and Exporter.stillThere
                    // accepts it.
                    o.put("saved", e != null && e.has("x") && Exporter.stillThere(context, e.optString("x", "")));
                    rows.add(o);
                    if (e != null) kept.put(f.getName(), e);
                } catch (Exception ignored) { }
            }
        }
        // Kept only holds entries whose file was listed, so a different length means at least one
        // stale entry was dropped.
        if (kept.length() != meta.length()) prefs(context).edit().putString("meta", kept.toString()).apply();
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long da = a.optLong("at", 0L), db = b.optLong("at", 0L);
                // Larger "at" sorts first, giving newest first.
                return da < db ? 1 : (da > db ? -1 : 0);
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : rows) arr.put(o);
        return arr.toString();
    }

    static boolean isTs(String fileName) {
        String lo = fileName.toLowerCase(Locale.US);
        return lo.endsWith(".ts") || lo.endsWith(".m2ts");
    }

    /**
     * Re-mux a ".ts" recording into ".mp4" with LibVLC (mux=mp4). On success the ".ts" is
     * deleted and its map entry moved to the new name; on failure the original is kept and
     * marked "nomp4" so it isn't tried again. Returns true if an .mp4 was produced.
     */
    static boolean toMp4(Context context, File f) {
        File staging = f.getParentFile();
        String name = f.getName();
        JSONObject e = meta(context).optJSONObject(name);
        if (!f.isFile() || staging == null
                || (e != null && e.optBoolean("nomp4", false))) return false;
        // The re-mux writes a full second copy beside the TS; refuse (without marking the file
        // as failed) when the volume can't hold it.
        if (staging.getUsableSpace() < f.length() + 200L * 1024L * 1024L) return false;
        // The leading "." makes listJson skip this file while it is being written.
        File part = new File(staging, ".remux-" + System.currentTimeMillis() + ".mp4");
        boolean ok = false;
        LibVLC lib = null;
        MediaPlayer mp = null;
        try {
            try {
                ArrayList<String> opts = new ArrayList<>();
                opts.add("--no-sub-autodetect-file");
                lib = new LibVLC(context, opts);
            } catch (Throwable t) {
                lib = null;
            }
            if (lib != null) {
                Media m = new Media(lib, f.getAbsolutePath());
                m.addOption(":sout=#std{access=file,mux=mp4,dst='" + part.getAbsolutePath() + "'}");
                m.addOption(":sout-all");
                mp = new MediaPlayer(m);
                m.release();
                mp.play();
                // Wait for Ended (6) or Error (7), but bail if the part file stops growing
                // for 30 s, after 30 min in total, or when the source disappears.
                long start = System.currentTimeMillis(), lastChange = start, lastSize = -1L;
                int state = -1;
                while (true) {
                    Thread.sleep(300);
                    state = mp.getPlayerState();
                    if (state == 6 || state == 7) break;
                    long now = System.currentTimeMillis(), sz = part.length();
                    if (sz != lastSize) { lastSize = sz; lastChange = now; }
                    // Setting state to -1 makes the result below count as a failure.
                    if (now - lastChange > 30000L || now - start > 30 * 60000L || !f.exists()) { state = -1; break; }
                }
                mp.stop();
                // Require the source to still exist: if the recording was deleted mid-convert,
                // don't resurrect it by renaming the mp4 over the now-missing .ts.
                ok = (state == 6) && part.length() > f.length() / 3L && f.exists();
            }
        } catch (Throwable t) {
            // best-effort; fall through to record the failure
        } finally {
            // The player is released before the LibVLC instance it was created from.
            try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
            try { if (lib != null) lib.release(); } catch (Throwable ignored) {}
        }
        // adopt, markSaved, listJson and delete lock the same class, so the read-modify-write of
        // "meta" is not interleaved with theirs. The map is re-read here because it may have
        // changed during the conversion.
        synchronized (Recorder.class) {
            JSONObject m2 = meta(context);
            JSONObject me = m2.optJSONObject(name);
            // This gives "<base>.mp4", or "<base> (2).mp4" and so on when taken.
            File mp4 = ok ? unique(staging, stripExt(name), "mp4") : null;
            if (ok && f.exists() && part.renameTo(mp4)) {
                f.delete();
                if (me != null) {
                    // The export URI is dropped, so the new .mp4 shows as not saved until it is
                    // exported again.
                    try { me.remove("x"); m2.remove(name); m2.put(mp4.getName(), me); } catch (Exception ignored) { }
                }
            } else {
                part.delete();
                ok = false;
                // Keep the original and mark it so the re-mux isn't retried.
                try {
                    if (me == null) {
                        me = new JSONObject();
                        me.put("n", stripExt(name));
                        me.put("at", f.lastModified());
                        me.put("k", "live");
                    }
                    me.put("nomp4", true);
                    m2.put(name, me);
                } catch (Exception ignored) { }
            }
            prefs(context).edit().putString("meta", m2.toString()).apply();
        }
        return ok;
    }

    /**
     * Start-trim a ".ts" file when Exporter.findStart reports one is needed: the cleaned copy
     * (Exporter.copyClean) is written to a hidden part file and renamed over the original.
     * On any failure the original bytes are untouched.
     */
    static boolean cleanStart(File f) throws Exception {
        if (!f.isFile() || !isTs(f.getName())) return false;
        Exporter.Start start = Exporter.findStart(f);
        if (!start.trimmed) return false;
        File staging = f.getParentFile();
        // Only the bytes after the start offset are copied, plus 50 MB of headroom.
        if (staging.getUsableSpace() < (f.length() - start.offset) + 50L * 1024L * 1024L) return false;
        File part = new File(staging, "." + f.getName() + ".part");
        OutputStream out = new FileOutputStream(part);
        try { Exporter.copyClean(f, out); }
        catch (Exception ce) {
            // The stream is closed before the delete. The exception is then rethrown to the
            // caller.
            out.close();
            part.delete();
            throw ce;
        }
        out.close();
        if (f.exists() && part.renameTo(f)) return true;   // same name, so the meta key still applies
        part.delete();
        return false;
    }

    /**
     * Resolve a saved-recording file name to a real file, refusing anything that escapes the
     * recordings directory (no path separators, no "..", canonical parent must match) or that
     * isn't a regular file.
     */
    static File resolve(Context context, String name) {
        if (name == null || name.length() == 0
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) return null;
        File d = dir(context);
        if (d == null) return null;
        File f = new File(d, name);
        try {
            // The canonical check also refuses names that resolve outside the folder, such as
            // through a link.
            if (!f.getCanonicalFile().getParentFile().equals(d.getCanonicalFile())) return null;
            if (!f.isFile()) return null;
        } catch (Exception e) { return null; }
        return f;
    }

    /** Display title for a recording file: saved name plus its start date/time when known. */
    static String titleOf(Context context, String fileName) {
        // A null name looks up "" and falls back to an empty title.
        JSONObject meta = meta(context).optJSONObject(fileName == null ? "" : fileName);
        return meta != null ? meta.optString("n", stripExt(fileName)) + " · " + stamp(meta.optLong("at", 0L))
                : stripExt(fileName);
    }

    /** Remember that {@code file} was exported to gallery {@code uri}. */
    static synchronized void markSaved(Context context, String file, String uri) {
        try {
            JSONObject meta = meta(context);
            JSONObject e = meta.optJSONObject(file);
            if (e == null) {
                e = new JSONObject();
                e.put("n", stripExt(file));
                e.put("at", System.currentTimeMillis());
                e.put("k", "live");
            }
            e.put("x", uri);
            meta.put(file, e);
            prefs(context).edit().putString("meta", meta.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** The gallery URI recorded by {@link #markSaved}, or null when the file was never exported. */
    static String savedUri(Context context, String file) {
        JSONObject e = meta(context).optJSONObject(file == null ? "" : file);
        String u = (e == null) ? "" : e.optString("x", "");
        return u.length() > 0 ? u : null;
    }

    /** Delete a saved recording and its map entry. Returns true if the file was removed. */
    static synchronized boolean delete(Context context, String name) {
        File f = resolve(context, name);
        // The map entry is only removed when the file was actually deleted.
        if (f == null || !f.delete()) return false;
        JSONObject meta = meta(context);
        meta.remove(name);
        prefs(context).edit().putString("meta", meta.toString()).apply();
        return true;
    }

    /** "yyyy-MM-dd HH.mm" for a wall-clock epoch-ms. */
    static String stamp(long epochMs) {
        // A new formatter is made on each call, so threads share no formatter state. The device's
        // default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(new Date(epochMs));
    }

    /** Filesystem-safe label: control chars / "\/:*?\"<>|" -> '-', whitespace collapsed, trimmed,
     *  capped to 60 characters. Empty -> "Recording". */
    private static String safe(String s) {
        String r = (s == null) ? "" : s;
        // For example, "Match: A/B" becomes "Match- A-B".
        r = r.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-").replaceAll("\\s+", " ").trim();
        // The text is trimmed again after the cut so it doesn't end in a space.
        if (r.length() > 60) r = r.substring(0, 60).trim();
        return r.length() == 0 ? "Recording" : r;
    }

    private static String extOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String e = (dot > 0) ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        // The extension must be 2 to 4 lowercase letters or digits, otherwise "ts". For example,
        // ".TS" gives "ts" and a name without a dot gives "ts".
        return e.matches("[a-z0-9]{2,4}") ? e : "ts";
    }

    private static String stripExt(String fileName) {
        int dot = (fileName == null) ? -1 : fileName.lastIndexOf('.');
        // Because dot must be above 0, a name that starts with its only dot is returned whole.
        // Null gives "".
        return (dot > 0) ? fileName.substring(0, dot) : (fileName == null ? "" : fileName);
    }

    /** Recover a label from a VLC capture file name: the part after the first "s-" following
     *  the "vlc-record" prefix. Anything empty, URL-like, a media file name or only digits and
     *  separators falls back to "Recording". */
    private static String nameFromVlc(String fileName) {
        String base = stripExt(fileName);
        String tag = "";
        // The search starts after the prefix. For example, "vlc-record-123-s-News-.ts" yields
        // "News-", and the loop below trims it to "News".
        int idx = base.indexOf("s-", VLC_PREFIX.length());
        if (idx > 0) tag = base.substring(idx + 2);
        while (tag.endsWith("-")) tag = tag.substring(0, tag.length() - 1);
        tag = tag.trim();
        boolean junk = tag.length() == 0 || tag.contains("://")
                || tag.matches("(?i).*\\.(ts|m3u8|mp4|mkv|avi|m2ts)")
                || tag.matches("[0-9_ .-]+");
        return junk ? "Recording" : tag;
    }

    private static File unique(File dir, String base, String ext) {
        File f = new File(dir, base + "." + ext);
        int n = 2;
        // Numbering stops at 999, and the last candidate is returned even if it exists.
        while (f.exists() && n < 1000) { f = new File(dir, base + " (" + n + ")." + ext); n++; }
        return f;
    }
}
