/* Stand-in for org.videolan.libvlc.util.VLCVideoLayout (libvlc-all 3.6.0): a plain FrameLayout. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
