/*
 * Stand-in for the phone that hosts the app, for the README's start command
 * (mvn test -Dtest=Host): starts the site's and the IPTV provider's stand-ins, starts MainActivity
 * under Robolectric the way a launcher does, and prints what it shows: the page it loads
 * (Robolectric's WebView fetches nothing, so the app's own WebViewClient answers it as on a
 * phone), then the splash, error and offline states. Then it stops.
 */
package site.dorvero.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.dorvero.tv.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test public void launch() throws Exception {
        SiteServer site = new SiteServer(new File("stubs/site"), new File("stubs/site/games.json"));
        IptvServer iptv = new IptvServer(new File("stubs/iptv.json"));
        try {
            System.out.println("IPTV stand-in: http://127.0.0.1:" + iptv.port() + "/live/demo/demo/1.ts");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
            WebView web = (WebView) root.getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("Loads " + url);
            print("Splash", root.getChildAt(3));
            WebViewClient client = shadowOf(web).getWebViewClient();
            WebResourceResponse page = client.shouldInterceptRequest(web, request(url));
            if (page != null) {
                String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
                System.out.println("Page: " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
                client.onPageFinished(web, url);
            } else {
                client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print("Splash", root.getChildAt(3));
            print("Error screen", root.getChildAt(1));
            print("Offline bar", root.getChildAt(2));
        } finally {
            site.stop();
            iptv.stop();
        }
    }

    private static void print(String what, View v) {
        System.out.println(what + ": " + (v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    /** A GET of url, as the WebView hands it to its client. */
    public static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
