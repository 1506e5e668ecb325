/*
 * Passes a tap on a transfer row's cancel image to the adapter's listener as onCancel for the
 * row's item, and does nothing when no listener is set.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.view.View;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;

class CancelClickListener implements View.OnClickListener {
    final TransferListAdapter adapter;
    final FileTransferDao item;

    CancelClickListener(TransferListAdapter adapter, FileTransferDao item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if(adapter.listener != null)
            adapter.listener.onCancel(item);
    }
}
