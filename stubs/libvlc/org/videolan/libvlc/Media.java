/*
 * Stand-in for org.videolan.libvlc.Media (org.videolan.android:libvlc-all 3.6.0): a location (a
 * path, a file:// URI or an http(s) URL) and its ":name=value" options.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final String location;
    private final List<String> options = new ArrayList<String>();

    public Media(LibVLC libVLC, String path) { location = path; }

    public Media(LibVLC libVLC, Uri uri) { location = uri.toString(); }

    public void addOption(String option) { options.add(option); }

    public void release() { }

    /** The value of the option that starts with prefix, or null. */
    String option(String prefix) {
        for (String o : options) if (o.startsWith(prefix)) return o.substring(prefix.length());
        return null;
    }
}
