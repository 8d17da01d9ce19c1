/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (org.videolan.android:libvlc-all 3.6.0), whose
 * native engine loads on an Android device only. It decodes nothing: play() reads the media on its
 * own thread (a path or file:// URI on disk, or http(s) with the ":http-user-agent=" option) and
 * reports Opening, Playing at the first bytes, EndReached at the end and EncounteredError when the
 * media can't be read, on the main thread and through getPlayerState. With a
 * ":sout=#std{...dst='FILE'}" option it copies what it reads to FILE (no conversion).
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike libVLC, which also reports Buffering, TimeChanged and LengthChanged while it plays, this
 * stub emits only Opening, Playing, Paused, Stopped, EndReached and EncounteredError, each posted
 * to the main looper whether it comes from the caller or from the daemon reader thread.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 258, Buffering = 259, Playing = 260, Paused = 261,
                Stopped = 262, EndReached = 265, EncounteredError = 266, TimeChanged = 267,
                LengthChanged = 273;
        public final int type;
        private final long time;

        Event(int type, long time) { this.type = type; this.time = time; }

        public long getTimeChanged() { return time; }
    }

    public interface EventListener { void onEvent(Event event); }

    private static final int NOTHING = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5,
            ENDED = 6, ERROR = 7;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private volatile EventListener listener;
    private volatile int state = NOTHING;
    private Thread reader;
    private Closeable input;
    /** Play time at {@link #since}; since is the wall time it counts on from, 0 while stopped. */
    private long base, since;

    public MediaPlayer(LibVLC libVLC) { }

    public MediaPlayer(Media media) { this.media = media; }

    public void setMedia(Media media) { stop(); this.media = media; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    /**
     * All four arguments are ignored and nothing is drawn, whereas libVLC renders the video into
     * the given layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) { }

    public void detachViews() { }

    public synchronized void play() {
        if (state == PAUSED && reader != null) {
            since = System.currentTimeMillis();
            state = PLAYING;
            notifyAll();
            emit(Event.Playing);
            return;
        }
        if (reader != null || media == null) return;
        final Media m = media;
        base = 0;
        state = OPENING;
        emit(Event.Opening);
        reader = new Thread(new Runnable() { public void run() { read(m, Thread.currentThread()); } }, "libvlc-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void pause() {
        if (state != PLAYING) return;
        base = getTime();
        since = 0;
        state = PAUSED;
        emit(Event.Paused);
    }

    public void stop() {
        Closeable in;
        synchronized (this) {
            if (reader == null) return;
            base = getTime();
            since = 0;
            reader = null;
            in = input;
            state = STOPPED;
            notifyAll();
        }
        try { if (in != null) in.close(); } catch (IOException ignored) { }
        emit(Event.Stopped);
    }

    public void release() { stop(); listener = null; }

    public boolean isPlaying() { return state == PLAYING; }

    public int getPlayerState() { return state; }

    public synchronized long getTime() { return since > 0 ? base + System.currentTimeMillis() - since : base; }

    /**
     * Only the play clock moves here; the reader goes on from the same byte of the stream, whereas
     * libVLC seeks within the media.
     */
    public synchronized void setTime(long time) {
        base = time;
        if (since > 0) since = System.currentTimeMillis();
    }

    /** The length is known only from decoding, which this stand-in doesn't do. */
    public long getLength() { return 0; }

    private void read(Media m, Thread self) {
        InputStream in = null;
        OutputStream out = null;
        try {
            String loc = m.location;
            if (loc.startsWith("http://") || loc.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(loc).openConnection();
                String ua = m.option(":http-user-agent=");
                if (ua != null) c.setRequestProperty("User-Agent", ua);
                if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
                in = c.getInputStream();
            } else {
                in = new FileInputStream(loc.startsWith("file:") ? Uri.parse(loc).getPath() : loc);
            }
            synchronized (this) { if (reader != self) return; input = in; }
            String sout = m.option(":sout=");
            Matcher dst = Pattern.compile("dst='([^']*)'").matcher(sout == null ? "" : sout);
            if (dst.find()) out = new FileOutputStream(dst.group(1));
            byte[] buf = new byte[64 * 1024];
            int n = in.read(buf);
            if (n <= 0) throw new IOException("nothing to read");
            synchronized (this) {
                if (reader != self) return;
                since = System.currentTimeMillis();
                state = PLAYING;
                emit(Event.Playing);
            }
            for (; n > 0; n = in.read(buf)) {
                if (out != null) out.write(buf, 0, n);
                synchronized (this) {
                    while (state == PAUSED && reader == self) wait();
                    if (reader != self) return;
                }
            }
            finish(self, ENDED, Event.EndReached);
        } catch (Exception e) {
            finish(self, ERROR, Event.EncounteredError);
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
    }

    private synchronized void finish(Thread self, int end, int type) {
        if (reader != self) return;
        base = getTime();
        since = 0;
        reader = null;
        state = end;
        emit(type);
    }

    private void emit(final int type) {
        final long time = getTime();
        main.post(new Runnable() { public void run() {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type, time));
        } });
    }
}
