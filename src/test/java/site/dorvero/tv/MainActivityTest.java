package site.dorvero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void phoneStartLoadsHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = findWeb(a.getWindow().getDecorView());
        assertEquals(MainActivity.PHONE_HOME, shadowOf(web).getLastLoadedUrl());
    }

    static WebView findWeb(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { WebView w = findWeb(g.getChildAt(i)); if (w != null) return w; }
        }
        return null;
    }
}
