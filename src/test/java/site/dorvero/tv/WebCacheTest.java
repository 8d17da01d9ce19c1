/*
 * Tests, under Robolectric, how the app's WebViewClient answers requests for the site: the shell
 * page and its script, a page older than the bundled one, the service worker script and the games
 * feed, plus the offline bar that follows the feed. setUp writes a temporary site folder holding
 * an index.html that references app.js?v=7, the script itself and a one-game feed, then starts
 * SiteServer on it before building MainActivity and finding its WebView. Each test sends requests
 * through load, which calls shouldInterceptRequest directly. Tests that stop the server then
 * compare later answers with earlier ones, showing that what came back was cached.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.dorvero.tv.stubs.Host;
import site.dorvero.tv.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
    /**
     * root is the temporary site folder; games is the feed file, which SiteServer rereads on every
     * request.
     */
    private File root, games;
    private SiteServer site;
    private MainActivity app;
    private WebView web;

    @Before public void setUp() throws Exception {
        root = Files.createTempDirectory("site").toFile();
        new File(root, "app").mkdirs();
        page("app.js?v=7");
        Files.write(new File(root, "app/app.js").toPath(), "// v7".getBytes("UTF-8"));
        games = new File(root, "games.json");
        // One "pre" game with id g1 starting an hour from now; the games test expects it back
        // under today's date.
        JSONArray list = new JSONArray().put(NotifierTest.game("g1", "nba", "pre", System.currentTimeMillis() + 3600000L, "18", "2"));
        Files.write(games.toPath(), new JSONObject().put("games", list).toString().getBytes("UTF-8"));
        site = new SiteServer(root, games);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityTest.findWeb(app.getWindow().getDecorView());
    }

    /**
     * A test that already stopped the server makes a second stop throw IllegalStateException,
     * which is ignored here.
     */
    @After public void tearDown() { try { site.stop(); } catch (IllegalStateException stoppedAlready) { } }

    /**
     * Rewrites index.html with eight filler paragraphs and a script tag for the given source, so a
     * test can change the script version the shell references.
     */
    private void page(String script) throws Exception {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><title>Stream Hub</title></head><body>");
        for (int i = 0; i < 8; i++) b.append("<p>The site's shell.</p>");
        Files.write(new File(root, "app/index.html").toPath(), (b + "<script src=\"" + script + "\"></script></body></html>").getBytes("UTF-8"));
    }

    /** What the app answers for url, as the WebView asks its client. */
    static String load(WebView web, String url) {
        // A null response means the client leaves the request to the WebView; the "\\A" delimiter
        // reads the whole body as one token.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request(url));
        return r == null ? null : new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    private View offlineBar() {
        // Depends on the layout order: the content view's first child is a ViewGroup whose child
        // at index 2 is the offline bar.
        return ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    }

    @Test public void shellComesFromTheServerThenFromTheCacheOffline() throws Exception {
        String html = load(web, MainActivity.PHONE_HOME);
        assertTrue(html.contains("app.js?v=7"));
        assertEquals("// v7", load(web, "https://streamhub.example/app/app.js?v=7"));
        site.stop();
        // With the server stopped, the same HTML must come back, so the first load must have
        // stored it.
        assertEquals(html, load(web, MainActivity.PHONE_HOME));
        assertEquals("// v7", load(web, "https://streamhub.example/app/app.js?v=7"));
        assertNull(load(web, "https://other.example/app/"));   // other hosts load as usual
    }

    @Test public void aPageOlderThanTheBundleGivesWayToTheBundledOne() throws Exception {
        // The page now references v=0, while the assertions expect the bundled web/index.html,
        // which references v=1.
        page("app.js?v=0");
        String html = load(web, MainActivity.PHONE_HOME);
        assertTrue(html, html.contains("app.js?v=1"));
        assertEquals(new String(WebCache.asset(app, "web/index.html"), "UTF-8"), html);
    }

    @Test public void serviceWorkerIsTheBundledSwitchOff() throws Exception {
        assertEquals(new String(WebCache.asset(app, "web/sw-off.js"), "UTF-8"), load(web, "https://streamhub.example/app/sw.js"));
    }

    @Test public void gamesFeedIsLiveThenCachedOfflineAndTheBarFollows() throws Exception {
        String day = Notifier.ymd(System.currentTimeMillis());
        String url = "https://streamhub.example/app/api.php?action=games&date=" + day;
        String live = load(web, url);
        assertEquals("g1", new JSONObject(live).getJSONArray("games").getJSONObject(0).getString("id"));
        // Runs the posted main-thread work so the bar's visibility is updated before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offlineBar().getVisibility());
        site.stop();
        assertEquals(live, load(web, url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offlineBar().getVisibility());
        assertNull(load(web, url + "&leagues=nhl"));           // never cached: a plain failure
        // A new server binds port 443 again, and one successful live load is enough to hide the
        // bar.
        site = new SiteServer(root, games);
        load(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offlineBar().getVisibility());
    }
}
