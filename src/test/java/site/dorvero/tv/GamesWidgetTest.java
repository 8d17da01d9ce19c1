/*
 * Runs the games home-screen widget under Robolectric against a local stub site that serves a
 * temporary games file, then reads back what each widget line shows. setUp writes four games and
 * one followed team, places a widget and keeps its id, and line() reads a view of that widget by
 * resource name. The ProviderUpdates shadow lets updates sent by provider reach the placed widget.
 * One test checks the order of the lines and the offline fallback to a saved copy. The other
 * checks that placing the widget, starting the app and leaving it each refresh the widget.
 */
package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.dorvero.tv.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamesWidgetTest.ProviderUpdates.class)
public class GamesWidgetTest {
    /** Robolectric's widget host takes updates by widget id only; a launcher also takes them by
     *  provider, as GamesWidget sends them. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Forwards to the id-based overload with every widget id bound to this provider. Without
         * it, GamesWidget's updates would never reach getViewFor(id) and every line() would read
         * stale views.
         */
        @Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before public void setUp() throws Exception {
        // later comes from NotifierTest.laterToday() and earlier is two hours before now, so two
        // of the games have not started yet and two have.
        long later = NotifierTest.laterToday(), earlier = System.currentTimeMillis() - 2 * Notifier.HOUR;
        // One final game, one live game and two upcoming ones. The last game involves team 18,
        // which the favs pref written below marks as followed, so it is expected on the first line
        // with a star.
        JSONArray list = new JSONArray().put(NotifierTest.game("f", "nhl", "post", earlier, "3", "4"))
                .put(NotifierTest.game("u", "nba", "pre", later, "5", "6"))
                .put(NotifierTest.game("l", "nba", "in", earlier, "7", "8"))
                .put(NotifierTest.game("m", "nba", "pre", later, "18", "2"));
        File games = Files.createTempFile("games", ".json").toFile();
        Files.write(games.toPath(), new JSONObject().put("games", list).toString().getBytes("UTF-8"));
        site = new SiteServer(new File("stubs/site"), games);
        Notifier.prefs(ctx).edit().putString("favs", "[\"nba:18\"]").commit();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Places a widget using the widget_games layout, looked up by name. The returned id is
        // what line() and the click test read from.
        id = widgets.createWidget(GamesWidget.class, ctx.getResources().getIdentifier("widget_games", "layout", ctx.getPackageName()));
    }

    /**
     * Both tests stop the server themselves, so a second stop may throw, and that is ignored here.
     */
    @After public void tearDown() { try { site.stop(); } catch (IllegalStateException stoppedAlready) { } }

    /**
     * Returns null for a line that is not visible. A hidden line would therefore fail startsWith
     * with a NullPointerException, not with a plain assertion message.
     */
    private String line(String name) {
        View v = widgets.getViewFor(id).findViewById(ctx.getResources().getIdentifier(name, "id", ctx.getPackageName()));
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test public void showsTodaysGamesFollowedFirstThenLiveUpcomingFinal() throws Exception {
        GamesWidget.update(ctx);
        // Only the prefix is fixed here, because the rest is the start time taken from
        // laterToday(), which changes from run to run.
        assertTrue(line("w_line1"), line("w_line1").startsWith("★ NBA  A2 @ A18  ·  "));
        assertEquals("NBA  A8 7 – 10 A7  ·  LIVE Q3 5:12", line("w_line2"));
        assertTrue(line("w_line3").startsWith("NBA  A6 @ A5  ·  "));
        assertEquals("NHL  A4 7 – 10 A3  ·  Final", line("w_line4"));
        assertTrue(line("w_updated").startsWith("Updated "));
        // Offline it shows today's saved copy.
        site.stop();
        // With the site down, the widget must fall back to today's saved copy, which is why line4
        // is unchanged but the footer changes.
        GamesWidget.update(ctx);
        assertEquals("NHL  A4 7 – 10 A3  ·  Final", line("w_line4"));
        assertTrue(line("w_updated").startsWith("Offline · saved "));
        // A tap opens the app.
        widgets.getViewFor(id).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void syncAndLeavingTheAppRefreshTheWidget() throws Exception {
        // until() polls, because placing the widget triggers onUpdate asynchronously.
        assertTrue(VlcPlayerActivityTest.until(() -> line("w_updated").startsWith("Updated ")));   // placed: onUpdate
        site.stop();
        org.robolectric.android.controller.ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The app's start runs a sync while the site is down, so the widget switches to the
        // offline footer.
        assertTrue(VlcPlayerActivityTest.until(() -> line("w_updated").startsWith("Offline · saved ")));   // after the start's sync
        Thread.sleep(300);
        File none = Files.createTempFile("games", ".json").toFile();
        Files.write(none.toPath(), "{\"games\":[]}".getBytes("UTF-8"));
        // A fresh server with an empty games list, so the refresh triggered by pausing and
        // stopping the app must show the "no games" message.
        site = new SiteServer(new File("stubs/site"), none);
        app.pause().stop();
        assertTrue(VlcPlayerActivityTest.until(() -> line("w_updated").startsWith("Updated ")));
        assertEquals("No games today. Tap to see the schedule.", line("w_line1"));
    }
}
