/*
 * Stand-in for org.videolan.libvlc.LibVLC (org.videolan.android:libvlc-all 3.6.0), whose native
 * engine loads on an Android device only. It keeps the instance options; MediaPlayer does the work.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    public void release() { }
}
