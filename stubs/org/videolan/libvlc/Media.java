// Stand-in for libVLC (org.videolan.libvlc; the native player engine cannot load on this JVM, and the served
// org.videolan.android:libvlc-all has other listener forms):
// a media is its URI. A file URI (or a bare path) whose file is missing cannot be opened.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {

    private final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    /** A media holds only its URI here: nothing to free. */
    public void release() {
    }

    boolean canOpen() {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).isFile();
        }
        return true;
    }
}
