package site.dorvero.tv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Plays the page's list (channels, a VOD title or a recording) with LibVLC. Live channels go
 *  through the loopback Relay, which gives pause, rewind and recording of the show. */
public class VlcPlayerActivity extends Activity {

    /** Rewind and forward step. */
    private static final long STEP = 30000L;

    private final Handler ui = new Handler();
    private LibVLC lib;
    MediaPlayer mp;
    private String[] names, urls;
    private int index, attempts;
    private boolean tv, rec, retried, recording;
    private String vod, fmt;
    /** The URL playing now (the upstream one for a relayed channel). */
    String src;
    /** Initial offset behind live and VOD start (ms, -1: the saved position); seek waits for Playing. */
    private long offset, start, seek;
    /** Relay session id, -1 when the item plays directly. */
    int sid = -1;
    /** How far behind live the picture is, and when it was paused (0: not paused). */
    private long behind, pausedAt;
    /** The timeshift window (ms, 0: off), and how far behind live a channel opened with an offset
     *  starts once the relay holds that much (0: not waiting). */
    private long window, wait;
    private TextView title, status, msg;
    private LinearLayout top, bar, errorBox;
    private Button prevBtn, nextBtn, backBtn, pauseBtn, fwdBtn, liveBtn, recBtn, retryBtn, vlcBtn;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent it = getIntent();
        names = it.getStringArrayExtra("names");
        urls = it.getStringArrayExtra("urls");
        if (names == null || urls == null || urls.length == 0 || names.length < urls.length) { finish(); return; }
        index = Math.max(0, Math.min(urls.length - 1, it.getIntExtra("index", 0)));
        offset = it.getIntExtra("offset", 0) * 1000L;
        tv = it.getBooleanExtra("tv", false);
        vod = it.getStringExtra("vod");
        start = it.getLongExtra("start", -1L);
        rec = it.getBooleanExtra("rec", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VLCVideoLayout video = new VLCVideoLayout(this);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));

        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(Color.argb(140, 0, 0, 0));
        top.setPadding(24, 16, 24, 16);
        title = text(20);
        status = text(14);
        top.addView(title);
        top.addView(status);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Previous and next are on screen on a phone; a TV steps with D-pad up and down.
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(Color.argb(140, 0, 0, 0));
        if (!tv && urls.length > 1) prevBtn = button(bar, "Previous");
        backBtn = button(bar, "−30 s");
        pauseBtn = button(bar, "Pause");
        fwdBtn = button(bar, "+30 s");
        liveBtn = button(bar, "Live");
        recBtn = button(bar, "Record");
        if (!tv && urls.length > 1) nextBtn = button(bar, "Next");
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        errorBox = new LinearLayout(this);
        errorBox.setOrientation(LinearLayout.VERTICAL);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setBackgroundColor(Color.argb(220, 10, 26, 79));
        msg = text(18);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(40, 0, 40, 36);
        errorBox.addView(msg);
        retryBtn = button(errorBox, "Try Again");
        vlcBtn = button(errorBox, "Open in the VLC app");
        errorBox.setVisibility(View.GONE);
        root.addView(errorBox, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        lib = new LibVLC(this, new ArrayList<String>());
        mp = new MediaPlayer(lib);
        mp.attachViews(video, null, false, false);
        mp.setEventListener(new MediaPlayer.EventListener() {
            @Override public void onEvent(MediaPlayer.Event e) { onPlayerEvent(e); }
        });
        // Background re-muxes of recordings wait while a player lives.
        Recorder.players++;
        Relay.get().setup(new File(getCacheDir(), "timeshift"));
        Relay.get().warm();
        open(index);
        ui.post(tick);
    }

    private TextView text(int sp) {
        TextView t = new TextView(this);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private Button button(LinearLayout parent, String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(clicks);
        parent.addView(b);
        return b;
    }

    private final View.OnClickListener clicks = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v == prevBtn) open(index - 1);
            else if (v == nextBtn) open(index + 1);
            else if (v == backBtn) shift(behindNow() + STEP);
            else if (v == fwdBtn) shift(behindNow() - STEP);
            else if (v == liveBtn) shift(0);
            else if (v == recBtn) toggleRecording();
            else if (v == retryBtn) start(src, 0);
            else if (v == vlcBtn) Streams.openInVlcApp(VlcPlayerActivity.this, src, names[index]);
            else if (mp.isPlaying()) {
                // A relayed channel keeps filling the relay while paused.
                mp.pause();
                pausedAt = System.currentTimeMillis();
                savePosition();
                pauseBtn.setText("Play");
            } else if (sid > 0 && pausedAt > 0) shift(behindNow());
            else { mp.play(); pauseBtn.setText("Pause"); }
        }
    };

    /** Plays item i of the list (wrapping around), ending what played before. */
    private void open(int i) {
        savePosition();
        stopRecording(null);
        mp.stop();
        if (sid > 0) Relay.get().close(sid);
        sid = -1;
        if (i != index) attempts = 0;
        index = (i + urls.length) % urls.length;
        title.setText(names[index]);
        retried = false;
        // The format that played last is used for the next items.
        start(rec ? urls[index] : Streams.withFormat(urls[index], fmt), offset);
        offset = 0;
    }

    /** Starts url: a live channel that is not an HLS playlist plays through the relay, behindMs
     *  behind live. */
    private void start(String url, long behindMs) {
        errorBox.setVisibility(View.GONE);
        src = url;
        seek = vod == null ? 0 : start >= 0 ? start : Streams.savedPosition(this, url);
        start = -1;
        boolean relay = vod == null && !rec && !url.toLowerCase(Locale.US).contains(".m3u8");
        // The window is the timeshift minutes the page set (Bridge.timeshift); with timeshift off
        // a relayed channel only records.
        int min = Math.max(0, Math.min(120, getSharedPreferences("player", MODE_PRIVATE).getInt("tsMin", 30)));
        window = min * 60000L;
        for (Button b : new Button[] { backBtn, fwdBtn, liveBtn })
            b.setVisibility(relay && min > 0 ? View.VISIBLE : View.GONE);
        recBtn.setVisibility(relay ? View.VISIBLE : View.GONE);
        if (relay) try {
            File dir = new File(getCacheDir(), "timeshift");
            dir.mkdirs();
            // Its bytes are bounded by half the free space of the cache volume.
            sid = Relay.get().open(url, window, Math.max(16L << 20, Recorder.freeBytes(dir) / 2));
            // Behind live, nothing plays until the relay holds that much (tick).
            wait = behind = Math.min(behindMs, window);
            pausedAt = 0;
            if (wait == 0 || Relay.get().session(sid).keptMs() >= wait) shift(wait);
            return;
        } catch (IOException e) { sid = -1; }
        play(url);
    }

    /** Moves a relayed channel to ms behind live, inside the timeshift window and what the relay
     *  keeps (0: live). */
    private void shift(long ms) {
        Relay.Session s = Relay.get().session(sid);
        if (s == null) return;
        wait = 0;
        ms = Math.min(Math.min(ms, window), s.keptMs());
        Relay.Point p = ms > 0 ? s.pointFor(ms) : null;
        behind = p == null ? 0 : Math.max(0, System.currentTimeMillis() - p.at);
        pausedAt = 0;
        play(p == null ? Relay.get().liveUrl(sid) : Relay.get().urlAt(sid, p.offset));
    }

    private void play(String url) {
        Media m = new Media(lib, Uri.parse(url));
        m.addOption(":http-user-agent=" + Streams.UA);
        mp.setMedia(m);
        m.release();
        mp.play();
        pauseBtn.setText("Pause");
    }

    private long behindNow() {
        return behind + (pausedAt > 0 ? System.currentTimeMillis() - pausedAt : 0);
    }

    private void onPlayerEvent(MediaPlayer.Event e) {
        if (e.type == MediaPlayer.Event.Playing) {
            if (seek > 0) mp.setTime(seek);
            seek = 0;
            String f = Streams.formatOf(src);
            if (f != null) fmt = f;
        } else if (e.type == MediaPlayer.Event.EndReached && vod != null) {
            Streams.clearPosition(this, src, mp.getLength());
        } else if (e.type == MediaPlayer.Event.EncounteredError) {
            failed();
        }
    }

    /** One retry in the other format, then the probe's plain-language reason. */
    private void failed() {
        String other = rec ? null : Streams.otherFormat(src);
        if (other != null && !retried) {
            retried = true;
            if (sid > 0) Relay.get().close(sid);
            sid = -1;
            start(other, 0);
            return;
        }
        attempts++;
        if (rec) { showError("This recording could not be played."); return; }
        final String url = src;
        final boolean isVod = vod != null;
        final int n = attempts;
        new Thread(new Runnable() { @Override public void run() {
            final int code = Streams.probe(url);
            ui.post(new Runnable() { @Override public void run() {
                if (!url.equals(src)) return;   // another item started meanwhile
                String m = Streams.probeMessage(code, isVod, n);
                showError(m != null ? m : "This stream could not be played right now.\nTry again in a moment.");
            } });
        } }, "probe").start();
    }

    private void showError(String text) {
        msg.setText(text);
        vlcBtn.setVisibility(rec ? View.GONE : View.VISIBLE);
        errorBox.setVisibility(View.VISIBLE);
        retryBtn.requestFocus();
    }

    private void savePosition() {
        int st = mp == null ? 0 : mp.getPlayerState();
        if (vod != null && (st == 3 || st == 4)) Streams.savePosition(this, src, mp.getTime(), mp.getLength());
    }

    // ---- Recording the show being watched --------------------------------------------------

    private void toggleRecording() {
        if (recording) { stopRecording("Recording saved."); return; }
        Relay.Session s = Relay.get().session(sid);
        if (s == null) return;
        File dir = Recorder.dir(this);
        if (dir == null || Recorder.freeBytes(dir) < Recorder.MIN_FREE_START) {
            Toast.makeText(this, "Not enough free space to record. Free at least 1 GB and try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // The recording starts at what is on screen now.
        long since = System.currentTimeMillis() - behindNow();
        Recorder.begin(this, names[index], since, "live");
        Recorder.busy = true;
        String name = names[index].replaceAll("[\\\\/:*?\"<>|]", "-");
        recording = s.startRecording(new File(dir, "vlc-record-" + System.currentTimeMillis() + "-s-" + name + "-.ts"), since);
        Recorder.busy = recording;
        recBtn.setText(recording ? "Stop recording" : "Record");
    }

    private void stopRecording(String why) {
        if (!recording) return;
        recording = false;
        Relay.Session s = Relay.get().session(sid);
        if (s != null) s.stopRecording();
        Recorder.busy = false;
        Recorder.adopt(this);
        recBtn.setText("Record");
        if (why != null) Toast.makeText(this, why, Toast.LENGTH_LONG).show();
    }

    /** Once a second: how far behind live, the recorded size, and the free-space watch. */
    private final Runnable tick = new Runnable() { @Override public void run() {
        String line = "";
        Relay.Session s = Relay.get().session(sid);
        // A channel opened behind live starts once the relay holds that much, or has failed.
        if (wait > 0 && s != null && (s.keptMs() >= wait || s.closed)) shift(wait);
        if (s != null) line = behindNow() < 1000 ? "LIVE" : Streams.clock(behindNow()) + " behind live";
        Relay.Recording r = s == null ? null : s.rec;
        if (recording && r != null) line += "  ·  REC " + (r.bytes >> 20) + " MB";
        if (recording) {
            File dir = Recorder.dir(VlcPlayerActivity.this);
            if (dir == null || Recorder.freeBytes(dir) < Recorder.MIN_FREE_KEEP)
                stopRecording("Recording stopped: the device is almost out of space.");
        }
        status.setText(line);
        ui.postDelayed(this, 1000);
    } };

    // ---- Leaving --------------------------------------------------------------------------------

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture on a phone that has it, when the page's auto-PiP setting is on.
        if (!tv && Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && getSharedPreferences("player", MODE_PRIVATE).getBoolean("pipAuto", true)) {
            try { enterPictureInPictureMode(new PictureInPictureParams.Builder().build()); }
            catch (Exception ignored) { }
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean pip, Configuration c) {
        super.onPictureInPictureModeChanged(pip, c);
        top.setVisibility(pip ? View.GONE : View.VISIBLE);
        bar.setVisibility(pip ? View.GONE : View.VISIBLE);
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (tv && errorBox.getVisibility() != View.VISIBLE && urls.length > 1) {
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) { open(index - 1); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) { open(index + 1); return true; }
        }
        return super.onKeyDown(code, e);
    }

    @Override public void onBackPressed() { savePosition(); finish(); }

    @Override protected void onStop() { savePosition(); super.onStop(); }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (mp != null) {
            stopRecording(null);
            if (sid > 0) Relay.get().close(sid);
            mp.stop();
            mp.detachViews();
            mp.release();
            lib.release();
            Recorder.players--;
        }
        super.onDestroy();
    }
}
