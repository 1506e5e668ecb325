/*
 * Callback for a transfer category's lifecycle: start, stop, cancel and completion, each given the
 * category concerned.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import com.orange.fr.cloudorange.common.model.TransferCategory;

public interface TransferStateListener {

    public void onStart(TransferCategory category);

    public void onStop(TransferCategory category);

    public void onCancel(TransferCategory category);

    public void onComplete(TransferCategory category);
}
