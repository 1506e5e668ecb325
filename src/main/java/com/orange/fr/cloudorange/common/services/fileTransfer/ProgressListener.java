/*
 * Callback receiving a reset signal, and progress against a total for one transfer category.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import com.orange.fr.cloudorange.common.model.TransferCategory;

public interface ProgressListener {
    void onReset();

    void onProgress(TransferCategory category, long progress, long total);
}
