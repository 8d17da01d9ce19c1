/* Stand-in for org.videolan.libvlc.util.DisplayManager (libvlc-all 3.6.0), named by attachViews. */
package org.videolan.libvlc.util;

public class DisplayManager { }
