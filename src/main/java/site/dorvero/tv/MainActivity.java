package site.dorvero.tv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hosts the web app and adds native Android/Fire TV device features. */
public class MainActivity extends Activity implements WebCache.Listener {

    static final String VERSION = "2.2";
    static final String SITE_HOST = "streamhub.example";
    /** Android phone start page. */
    static final String PHONE_HOME = "https://" + SITE_HOST + "/app/?source=android";
    static final String TV_HOME = "https://" + SITE_HOST + "/app/tv/";

    // Brand navy used for window chrome, splash and error screens.
    private static final int NAVY = Color.rgb(10, 26, 79);
    private static final int PAGE_BG = Color.rgb(247, 249, 255);

    private WebView web;
    private boolean pageFailed = false;
    private boolean isTv = false;
    /**
     * 0 in either field means "not set yet".
     */
    private long lastBack = 0, pausedAt = 0;
    private LinearLayout errorBox, splash;
    private TextView offlineBar, splashText;
    private final Handler ui = new Handler();
    private final Runnable slowLoad = new Runnable() { @Override public void run() {
        if (splashText != null) splashText.setText("Slow connection, still loading…"); } };
    private final Runnable hideSplashRun = new Runnable() { @Override public void run() { hideSplash(); } };

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        isTv = detectTv();
        // Clear leftover timeshift files when no relay is running.
        final java.io.File tsDir = new java.io.File(getCacheDir(), "timeshift");
        new Thread(new Runnable() { @Override public void run() {
            // Cleanup runs off the UI thread and only when no relay is active, so files in use are
            // left alone.
            if (Relay.get().current() == null) Relay.cleanup(tsDir);
        } }, "timeshift-clean").start();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(NAVY));
        if (isTv) {
            // TV profile: fullscreen, landscape.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Phone profile: any orientation, navy status bar.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // setStatusBarColor exists from API 21.
            if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(NAVY);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);

        web = new WebView(this);
        web.setBackgroundColor(PAGE_BG);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setAllowFileAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        // Compatibility mode is needed from API 21 for http resources on https pages to load.
        if (Build.VERSION.SDK_INT >= 21) s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Identify to the site so it can switch to its Android/TV layout + export bridge.
        s.setUserAgentString(s.getUserAgentString() + (isTv ? " DinoSportsTV/" + VERSION : " DinoSportsApp/" + VERSION));
        // The page reaches this object as window.DinoTV.
        web.addJavascriptInterface(new Bridge(), "DinoTV");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new Client());

        // Install the offline cache and listen for offline state changes.
        WebCache.init(this);
        WebCache.listener = this;

        // API >= 24: requests fired from inside a service worker bypass the WebViewClient, so
        // route those through the offline cache as well.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                ServiceWorkerController.getInstance()
                        .setServiceWorkerClient(new ServiceWorkerClient() {
                            @Override public android.webkit.WebResourceResponse
                            shouldInterceptRequest(WebResourceRequest request) {
                                return WebCache.intercept(MainActivity.this.getApplicationContext(),
                                        request.getUrl(), request.getMethod());
                            }
                        });
            } catch (Throwable ignored) { /* service worker client not supported: ignore */ }
        }

        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // Connection error screen with a focusable Try Again button (D-pad friendly on TV).
        errorBox = buildErrorBox();
        root.addView(errorBox, new FrameLayout.LayoutParams(-1, -1));
        errorBox.setVisibility(View.GONE);

        // "Offline · showing saved screens" banner, shown while the cache reports offline.
        offlineBar = new TextView(this);
        offlineBar.setText("Offline · showing saved screens");
        offlineBar.setTextColor(Color.WHITE);
        offlineBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        offlineBar.setTypeface(Typeface.DEFAULT_BOLD);
        offlineBar.setGravity(Gravity.CENTER);
        offlineBar.setBackgroundColor(Color.rgb(214, 36, 110));
        // The banner padding is 6 dp on every side.
        int op = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        offlineBar.setPadding(op, op, op, op);
        offlineBar.setVisibility(View.GONE);
        root.addView(offlineBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Splash: navy background with the app icon. Dismissed after the first page load
        // (or the timers below, whichever comes first).
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        // After 7 s the splash text changes. After 20 s the splash is hidden whether or not a page
        // finished.
        ui.postDelayed(slowLoad, 7000);
        ui.postDelayed(hideSplashRun, 20000);

        setContentView(root);
        // restoreState returns null when the bundle holds no WebView state, and a fresh start page
        // is loaded then. A TV always starts at TV_HOME, and any notification extras are ignored
        // there.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(isTv ? TV_HOME : homeFor(getIntent()));
        web.requestFocus();
        // Remember that this device is a TV.
        if (isTv) Notifier.prefs(this).edit().putBoolean("tv", true).apply();
        else Notifier.appOpened(this);
    }

    /** Start URL — a notification tap can carry &game=<id>&gd=<yyyymmdd> so the panel opens on
     *  that match (IDs are validated to reject anything weird before they reach the web app). */
    private String homeFor(Intent it) {
        if (it == null) return PHONE_HOME;
        String id = it.getStringExtra("gid");
        String gd = it.getStringExtra("day");
        boolean fromNotify = "notify".equals(it.getStringExtra("from"));
        String url = PHONE_HOME;
        // PHONE_HOME already carries "?source=android", so every extra parameter is appended with
        // "&".
        if (fromNotify) url += "&from=notify";
        // The id must be 1 to 60 letters, digits, "_" or "-", and gd exactly 8 digits. gd is only
        // added when the id passed. For example, gid "g_42" with a valid day gives
        // ".../app/?source=android&game=g_42&gd=<8 digits>". An invalid id drops both.
        if (id != null && id.matches("[A-Za-z0-9_-]{1,60}")) {
            url += "&game=" + id;
            if (gd != null && gd.matches("\\d{8}")) url += "&gd=" + gd;
        }
        return url;
    }

    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        setIntent(it);
        if (!isTv && it != null && "notify".equals(it.getStringExtra("from")) && web != null) {
            // Notification tapped while the app is already open: load that match.
            pageFailed = false;
            errorBox.setVisibility(View.GONE);
            if (web != null) web.loadUrl(homeFor(it));
        }
    }

    // ---- Splash + offline cache ---------------------------------------------------------------

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private LinearLayout buildSplash() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(NAVY);
        // The splash swallows touches, so the page underneath gets no input until the splash is
        // gone.
        box.setClickable(true); // swallow touches until the page is ready

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bmp = null;
        try {
            InputStream in = getAssets().open("web/icons/icon-512.png");
            // The stream is closed even if decoding throws.
            try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception ignored) { }
        if (bmp != null) logo.setImageBitmap(bmp);
        else {
            // Icon asset missing or corrupt: fall back to the launcher icon rather than a
            // permanently empty splash.
            try { logo.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo())); }
            catch (Exception ignored) { }
        }
        // The logo is 150 dp square on TV and 128 dp on phones.
        box.addView(logo, new LinearLayout.LayoutParams(dp(isTv ? 150 : 128), dp(isTv ? 150 : 128)));
        // Gentle fade and scale-in of the logo.
        logo.setScaleX(0.86f); logo.setScaleY(0.86f); logo.setAlpha(0f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(450).start();

        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, dp(22));
        box.addView(title);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        box.addView(spinner, new LinearLayout.LayoutParams(dp(44), dp(44)));

        splashText = new TextView(this);
        splashText.setText("Loading…");
        splashText.setTextColor(Color.rgb(207, 224, 247));
        splashText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        splashText.setGravity(Gravity.CENTER);
        splashText.setPadding(dp(24), dp(16), dp(24), 0);
        box.addView(splashText);
        return box;
    }

    private void hideSplash() {
        // Both timers are cancelled so a later slowLoad cannot change text on an already hidden
        // splash.
        ui.removeCallbacks(slowLoad);
        ui.removeCallbacks(hideSplashRun);
        final View s = splash;
        // A second call while the fade runs or after it ends does nothing.
        if (s == null || s.getVisibility() != View.VISIBLE) return;
        s.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override public void run() { s.setVisibility(View.GONE); } }).start();
    }

    private LinearLayout buildErrorBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(NAVY);
        box.setPadding(40, 40, 40, 40);

        TextView title = new TextView(this);
        title.setText("No connection");
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView msg = new TextView(this);
        msg.setText("Stream Hub could not reach the internet.\nCheck your connection and try again.");
        msg.setTextColor(Color.rgb(207, 224, 247));
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, 24, 0, 36);
        box.addView(msg);

        Button retry = new Button(this);
        retry.setText("Try Again");
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A retry always goes to the home page, not the page that failed.
                pageFailed = false; errorBox.setVisibility(View.GONE);
                if (web != null) { web.loadUrl(isTv ? TV_HOME : PHONE_HOME); web.requestFocus(); }
            }
        });
        box.addView(retry);
        return box;
    }

    /** Only http(s) pages under /app/ on the site host (and its subdomains) stay inside the app;
     *  .apk downloads, calendar (action=ics) links and everything else open outside. */
    private boolean keepInside(Uri u) {
        if (u == null || u.getHost() == null || u.getScheme() == null) return false;
        String scheme = u.getScheme().toLowerCase();
        String host = u.getHost().toLowerCase();
        if (!scheme.equals("https") && !scheme.equals("http")) return false;
        // The "." prefix means only real subdomains match. A host that merely ends in the same
        // letters, such as xstreamhub.example, goes outside.
        if (!host.equals(SITE_HOST) && !host.endsWith("." + SITE_HOST)) return false;
        // APK downloads and calendar files are handed to the system.
        String path = u.getPath() == null ? "" : u.getPath();
        String query = u.getQuery() == null ? "" : u.getQuery();
        // These checks run before the /app/ test, so an .apk or ics link under /app/ still leaves
        // the app.
        if (path.endsWith(".apk") || query.contains("action=ics")) return false;
        // "/app" without the trailing slash is not kept inside.
        return path.startsWith("/app/");
    }

    private void openOutside(String url) {
        try {
            Intent it;
            if (url.startsWith("intent:")) {
                // parseUri can throw for a malformed intent: URI. The general catch below turns
                // that into a toast.
                it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // A page-supplied intent: URI must not target a specific component; only
                // browsable activities may handle it.
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
            } else {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            startActivity(it);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, isTv ? "Please open this on your phone." : "No app on this device can open this link.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "This link could not be opened.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onOffline(final boolean off) {
        // The cache may report from any thread, and views may only be touched on the UI thread.
        runOnUiThread(new Runnable() { @Override public void run() {
            if (offlineBar != null) offlineBar.setVisibility(off ? View.VISIBLE : View.GONE);
        } });
    }

    // ---- Recorded-show export -----------------------------------------------------------------

    private static final int REQ_STORAGE = 52;
    private String pendingExport; private boolean pendingShare;

    /** Save (or hand off) a finished recording to the device's user-visible storage. Runs after a
     *  storage permission check on API 23-28 (scoped storage needs none). */
    private void exportRecording(String name, boolean share) {
        // Only API 23 to 28 needs the runtime storage permission. Below 23 it is granted at
        // install, and from 29 on it is not requested.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            pendingExport = name; pendingShare = share;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        Exporter.Done done = new Exporter.Done() {
            @Override public void done(boolean ok, String message, Uri uri) { recordingDone(name, ok, message); }
        };
        if (share) Exporter.share(this, name, done);
        else Exporter.save(this, name, done);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        if (code != REQ_STORAGE) { super.onRequestPermissionsResult(code, perms, grants); return; }
        // pendingExport is cleared before use so a repeated or stale permission result does
        // nothing. pendingShare is only read while a name is pending.
        String name = pendingExport; boolean share = pendingShare; pendingExport = null;
        if (name == null) return;
        if (grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
            exportRecording(name, share);
        else recordingDone(name, false, "Allow storage access to save recordings to the phone.");
    }

    /** Report an export result back to the page (window.onRecSaved). */
    private void recordingDone(String name, boolean ok, String message) {
        if (web == null) return;
        // A message with a detail part ("title\n\ndetails") gets a dialog.
        int cut = message == null ? -1 : message.indexOf("\n\n");
        // cut > 0 requires a non-empty title. For "Saved\n\nIn Downloads" the dialog shows title
        // "Saved" and body "In Downloads", and the page receives only "Saved".
        if (cut > 0) {
            final String body = message.substring(cut + 2);
            message = message.substring(0, cut);
            try { if (!isFinishing()) new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(message).setMessage(body).setPositiveButton("OK", null).show(); }
            catch (Throwable ignored) {}
        }
        // JSONObject.quote escapes quotes, backslashes and newlines, so name and message become
        // valid JS string literals.
        String js = "window.onRecSaved && window.onRecSaved(" + org.json.JSONObject.quote(name)
                + "," + ok + "," + org.json.JSONObject.quote(message == null ? "" : message) + ")";
        try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    // ---- Back / key handling ------------------------------------------------------------------

    @Override public void onBackPressed() {
        if (errorBox.getVisibility() == View.VISIBLE || web == null) { finish(); return; }
        // Let the page close its panels/sheets first; only fall through to app navigation when
        // it declines (dinoBack() returns true when it consumed the press).
        web.evaluateJavascript("(window.dinoBack && window.dinoBack()) ? '1' : '0'",
            new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                // evaluateJavascript hands back the result JSON-encoded, so the page's '1' arrives
                // as the three characters "1" with quotes, and that is why the quotes are part of
                // the comparison.
                if ("\"1\"".equals(v)) return;
                if (web != null && web.canGoBack()) { web.goBack(); return; }
                long now = SystemClock.elapsedRealtime();
                // A second Back within 2500 ms exits. Otherwise the first press only arms the
                // timer and shows a toast.
                if (now - lastBack < 2500) finish();
                else { lastBack = now; Toast.makeText(MainActivity.this, "Press Back again to exit", Toast.LENGTH_SHORT).show(); }
            } });
    }

    /** On TV, the remote's Menu key is passed to the page's dinoBack(). */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // The key acts on release and is consumed, so the remote's Menu key never reaches the
        // system.
        if (isTv && web != null && e.getKeyCode() == KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_UP) {
            web.evaluateJavascript("window.dinoBack && window.dinoBack()", null); return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); if (web != null) web.saveState(b); }
    @Override protected void onResume() {
        super.onResume(); if (web != null) { web.onResume();
            // Reload after a pause of more than four hours.
            long now = System.currentTimeMillis();
            // pausedAt of 0 means there was no pause to measure. Four hours is 14,400,000 ms.
            if (pausedAt > 0 && now - pausedAt > 4L * 60 * 60 * 1000 && web != null) web.reload();
            // The reset to 0 keeps a later resume without a pause from reloading.
            web.requestFocus(); } pausedAt = 0;
    }
    @Override protected void onPause() { pausedAt = System.currentTimeMillis();
            if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onStop() { super.onStop();
            if (!isTv) { GamesWidget.refreshAsync(this); } }
    @Override protected void onDestroy() {
        // This drops the pending splash timers so they cannot run on a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        // The listener is cleared only if it still points here, because an activity created by
        // recreate() may already have registered itself.
        if (WebCache.listener == this) WebCache.listener = null;
        if (web != null) web.destroy(); super.onDestroy(); }

    // A device counts as a TV when it runs in TV UI mode, has the leanback or Fire TV feature,
    // or has no touchscreen.
    private boolean detectTv() {
        try {
            android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Any one of the checks marks the device as a TV, and a failure of any of them gives
            // phone mode.
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
            PackageManager pm = getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("amazon.hardware.fire_tv")
                || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        } catch (Exception e) { return false; }
    }

    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);
            if (keepInside(u)) return false; // site pages under /app/
            openOutside(url); return true;
        }
        @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
            WebView v, WebResourceRequest r) {
            return WebCache.intercept(getApplicationContext(), r.getUrl(), r.getMethod());
        }
        @Override public void onReceivedError(WebView view, int code, String desc, String url) {
            pageFailed = true; hideSplash(); errorBox.setVisibility(View.VISIBLE);
            // Child 2 is the Try Again button because buildErrorBox adds title, message and button
            // in that order. Reordering or adding children there moves the focus target.
            View retry = errorBox.getChildAt(2); if (retry != null) retry.requestFocus();
        }
        @Override public void onPageFinished(WebView view, String url) {
            // onPageFinished also fires for a page that failed, so pageFailed keeps the error
            // screen up until Try Again or a notification load clears it.
            if (!pageFailed) errorBox.setVisibility(View.GONE);
            // Page loaded: hide the splash shortly after.
            ui.removeCallbacks(hideSplashRun);
            // Any earlier hide is cancelled first, so the splash fades 200 ms after the latest
            // finished page. The 20 s fallback is also cancelled.
            ui.postDelayed(hideSplashRun, 200);
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView renderer process died: drop this dead WebView and recreate the activity.
            // Returning true tells the system we handled it.
            if (web != null) {
                // The dead WebView is detached from its parent and destroyed. web becomes null,
                // which every later use checks.
                android.view.ViewGroup parent = (android.view.ViewGroup) web.getParent();
                if (parent != null) parent.removeView(web);
                web.destroy();
                web = null;
            }
            // Returning true without recreating would leave a WebView whose renderer is gone.
            recreate();
            return true;
        }
    }

    public class Bridge {
        // Called by the page with {names, urls, index, offset?, vod?, start?}; offset is passed on
        // as given, start is in seconds. vod: "movie"|"episode" opts in to start.
        @JavascriptInterface public void play(final String json) {
            // JavascriptInterface methods run on a WebView background thread, so the intent and
            // toast are posted to the UI thread.
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    JSONObject o = new JSONObject(json);
                    JSONArray names = o.getJSONArray("names"), urls = o.getJSONArray("urls");
                    // If the two arrays differ in length, the extra entries of the longer one are
                    // dropped. With no entries at all, nothing opens and no toast is shown.
                    int n = Math.min(names.length(), urls.length());
                    if (n == 0) return;
                    String[] nm = new String[n], ul = new String[n];
                    // A non-string or missing entry falls back to "Channel" or an empty URL
                    // instead of failing the whole list.
                    for (int i = 0; i < n; i++) { nm[i] = names.optString(i, "Channel"); ul[i] = urls.optString(i, ""); }
                    Intent it = new Intent(MainActivity.this, VlcPlayerActivity.class);
                    it.putExtra("names", nm);
                    it.putExtra("urls", ul);
                    // The index is clamped into 0..n-1. With n = 3, an index of 7 becomes 2 and -1
                    // becomes 0.
                    it.putExtra("index", Math.max(0, Math.min(n - 1, o.optInt("index", 0))));
                    it.putExtra("offset", Math.max(0, o.optInt("offset", 0)));
                    it.putExtra("tv", isTv);
                    String vod = o.optString("vod", "");
                    if ("movie".equals(vod) || "episode".equals(vod)) {
                        it.putExtra("vod", vod);
                        // start is given in seconds and stored in ms: 12.5 becomes 12500, and
                        // negatives become 0. An absent "start" becomes -1, which is the same
                        // value playRecording passes.
                        it.putExtra("start", o.has("start") ? Math.max(0, (long) (o.optDouble("start", 0) * 1000)) : -1L);
                    }
                    startActivity(it);
                } catch (Exception e) { Toast.makeText(MainActivity.this, "This channel could not be opened.", Toast.LENGTH_SHORT).show(); }
            }});
        }
        /** Picture-in-Picture capability + the user's auto-PiP setting, as JSON. */
        @JavascriptInterface public String player() {
            boolean pip = false;
            try {
                pip = Build.VERSION.SDK_INT >= 26 && !isTv
                       && MainActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            } catch (Throwable ignored) {}
            // Auto-PiP defaults to on until the page sets it.
            boolean auto = MainActivity.this.getSharedPreferences("player", MODE_PRIVATE).getBoolean("pipAuto", true);
            // Only booleans are written, so no escaping is needed.
            return "{\"pip\":" + pip + ",\"pipAuto\":" + auto + "}";
        }
        @JavascriptInterface public void setPipAuto(boolean on) {
            MainActivity.this.getSharedPreferences("player", MODE_PRIVATE).edit().putBoolean("pipAuto", on).apply();
        }
        /** Timeshift window in minutes, clamped to 0..120. Default = 30 min. */
        @JavascriptInterface public int timeshift() {
            // Default is 30 minutes when nothing is stored.
            int m = MainActivity.this.getSharedPreferences("player", MODE_PRIVATE).getInt("tsMin", 30);
            // The stored value is clamped again on read, so a value in 0..120 is always returned
            // even if prefs hold something else.
            return Math.max(0, Math.min(120, m));
        }
        /** Snapped to 0, 15, 30 or 60 minutes. */
        @JavascriptInterface public void setTimeshift(int minutes) {
            // The value is snapped upward: 1..15 becomes 15, 16..30 becomes 30, and anything above
            // 30 (45, 120) becomes 60. Zero or negative turns timeshift off.
            int m = minutes <= 0 ? 0 : minutes <= 15 ? 15 : minutes <= 30 ? 30 : 60;
            MainActivity.this.getSharedPreferences("player", MODE_PRIVATE).edit().putInt("tsMin", m).apply();
        }
        @JavascriptInterface public String version() { return VERSION; }
        // Every VOD position saved on this device, as JSON.
        @JavascriptInterface public String positions() { return Streams.allPositions(MainActivity.this); }
        // True only on a TV device.
        @JavascriptInterface public boolean isTv() { return isTv; }

        // ---- Recorded shows ------------------------------------------------------------------
        // Playback goes through the existing VlcPlayerActivity by opening the finished file as a
        // single title.

        /** Finished recordings as JSON. "[]" on any failure so the page can render an empty state
         *  instead of breaking. */
        @JavascriptInterface public String recordings() {
            // Any error, including Errors, yields an empty list.
            try { return Recorder.listJson(MainActivity.this); } catch (Throwable t) { return "[]"; }
        }

        /** {"free":bytes,"used":bytes}: free space on the recordings volume and space used by
         *  recordings. free is 0 when there is no recordings directory. */
        @JavascriptInterface public String recordingSpace() {
            java.io.File d = Recorder.dir(MainActivity.this);
            // free is 0 when there is no recordings directory, while used is still reported.
            return "{\"free\":" + (d == null ? 0 : Recorder.freeBytes(d))
                    + ",\"used\":" + Recorder.usedBytes(MainActivity.this) + "}";
        }

        /** Open a recording in the normal player as a VOD item. Unknown ids show a toast. */
        @JavascriptInterface public void playRecording(final String id) {
            runOnUiThread(new Runnable() { @Override public void run() {
                java.io.File f = Recorder.resolve(MainActivity.this, id);
                if (f == null) { Toast.makeText(MainActivity.this,
                    "This recording is no longer on the device.", Toast.LENGTH_SHORT).show(); return; }
                Intent it = new Intent(MainActivity.this, VlcPlayerActivity.class);
                it.putExtra("names", new String[] { Recorder.titleOf(MainActivity.this, id) });
                it.putExtra("urls", new String[] { android.net.Uri.fromFile(f).toString() });
                it.putExtra("index", 0);
                it.putExtra("tv", isTv);
                it.putExtra("vod", "movie");
                it.putExtra("start", -1L);
                // The player receives the file URI as a single-item list starting at index 0.
                it.putExtra("rec", true); // marks the item as a recording
                startActivity(it);
            } });
        }

        /** Copy a recording into user-visible storage. */
        @JavascriptInterface public void saveRecording(final String id) {
            runOnUiThread(new Runnable() { @Override public void run() { exportRecording(id, false); } });
        }

        /** Hand a recording to the system share sheet. */
        @JavascriptInterface public void shareRecording(final String id) {
            runOnUiThread(new Runnable() { @Override public void run() { exportRecording(id, true); } });
        }

        /** Delete a recording; returns whether it succeeded. */
        @JavascriptInterface public boolean deleteRecording(String id) {
            return Recorder.delete(MainActivity.this, id);
        }

        // ---- Per-device identity -------------------------------------------------------------
        /** Stable per-device id: "a-" + the first 16 bytes of sha256("dino-sports|"+ANDROID_ID) as
         *  hex. Known-bad Android IDs and exceptions return "". */
        @JavascriptInterface public String deviceId() {
            try {
                String aid = android.provider.Settings.Secure.getString(
                    MainActivity.this.getContentResolver(), "android_id");
                // Known-bad values: treat as no id rather than hashing them.
                if (aid == null || aid.length() < 4 || "9774d56d682e549c".equals(aid)) return "";
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                byte[] h = md.digest(("dino-sports|" + aid).getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder("a-");
                // 16 bytes give 32 hex characters, so a valid id is always 34 characters long
                // including "a-".
                for (int i = 0; i < 16; i++) sb.append(String.format(java.util.Locale.US, "%02x", h[i]));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }

        // ---- Game notifications --------------------------------------------------------------
        // The page owns its panel UI; everything here is display prefs and system-permission
        // plumbing. No-op on TV.

        /** Push the user's current prefs down: {"games":bool,"back":bool,"lead":5|15|30|60,
         *  "favs":[shortIds…]}. */
        @JavascriptInterface public void setNotify(String json) {
            // TV devices keep their notification prefs unchanged.
            if (isTv) return;
            try {
                org.json.JSONObject o = new org.json.JSONObject(json);
                android.content.SharedPreferences.Editor e = Notifier.prefs(MainActivity.this).edit();
                org.json.JSONArray favs = o.optJSONArray("favs");
                if (favs != null) e.putString("favs", favs.toString());
                if (o.has("games")) e.putBoolean("games", o.optBoolean("games", true));
                if (o.has("back"))  e.putBoolean("back", o.optBoolean("back", true));
                if (o.has("lead")) {
                    int l = o.optInt("lead", 15);
                    // Any lead other than 5, 15, 30 or 60 is stored as 15.
                    e.putInt("lead", (l == 5 || l == 15 || l == 30 || l == 60) ? l : 15);
                }
                e.apply();
                // Only a change of the "back" setting reschedules the background job.
                if (o.has("back")) Notifier.scheduleBack(MainActivity.this);
                // A sync is requested on every successful call, whatever changed.
                Notifier.requestSync(MainActivity.this);
            } catch (Exception ignored) {}
        }

        /** Current prefs + system-notification enabled state, for the panel to render. */
        @JavascriptInterface public String getNotify() {
            try {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("games",   Notifier.gamesOn(MainActivity.this));
                o.put("back",    Notifier.backOn(MainActivity.this));
                o.put("lead",    Notifier.lead(MainActivity.this));
                o.put("enabled", Notifier.enabled(MainActivity.this));
                o.put("tv",      isTv);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /** Test notification (phones only). */
        @JavascriptInterface public void testNotify() { if (!isTv) Notifier.test(MainActivity.this); }

        /** Jump to the OS notification settings for this app. */
        @JavascriptInterface public void openNotifySettings() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    android.content.Intent i;
                    // Per-app notification settings exist from API 26, and older versions open the
                    // app details page.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        i = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Open Settings > Apps > Stream Hub > Notifications.", Toast.LENGTH_LONG).show();
                }
            }});
        }
    }
}
