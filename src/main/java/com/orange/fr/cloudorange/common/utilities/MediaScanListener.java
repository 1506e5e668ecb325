/*
 * Receives media scanner completion callbacks and only logs the scanned path and the resulting
 * content Uri through CloudUtils' logger.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        CloudUtils.logger.info("[updateMediaScanner] Scanned " + path + " -> uri=" + uri);
    }
}
