package com.orange.fr.cloudorange.common.adapter;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;

/**
*  Receives select and cancel actions on items of the file transfer list.
*/
public interface TransferActionListener {
    /**
     * onCancel comes from the row's cancel icon, and onSelect from a tap on the row itself.
     */
    void onCancel(FileTransferDao item);
    void onSelect(FileTransferDao item);
}
