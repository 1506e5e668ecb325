// Stand-in for libVLC (org.videolan.libvlc; the native player engine cannot load on this JVM, and the served
// org.videolan.android:libvlc-all has other listener forms):
// the engine instance holds nothing.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }

    /** Nothing native runs, so no listener is ever called. */
    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
    }

    public interface OnNativeCrashListener {
        void onNativeCrash();
    }
}
