// Stand-in for libVLC (org.videolan.libvlc; the native player engine cannot load on this JVM, and the served
// org.videolan.android:libvlc-all has other listener forms):
// an event sent to the player's listener.
package org.videolan.libvlc;

public class VLCEvent {

    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
