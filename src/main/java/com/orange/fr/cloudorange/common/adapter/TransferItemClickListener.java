/*
 * Passes a tap on a transfer row to the adapter's listener as onSelect for the row's item, and
 * ignores the tap when no listener is set.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.view.View;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;

class TransferItemClickListener implements View.OnClickListener {
    final TransferListAdapter adapter;
    final FileTransferDao item;

    TransferItemClickListener(TransferListAdapter adapter, FileTransferDao item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if(adapter.listener != null)
            adapter.listener.onSelect(item);
    }
}
