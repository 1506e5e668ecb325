/*
 * Service that holds a TransferServiceHandler. On creation it hands itself to the TransferManager
 * singleton and resets transfers, and on destruction it detaches itself from the manager.
 */
package com.orange.fr.cloudorange.common.services;

import android.app.Service;
import android.os.Handler;

import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;

public class FileTransferService extends BaseService {

    @Override
    public Handler createHandler() {
        return createFileTransferHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TransferManager.getInstance().setService(this);
        TransferManager.getInstance().resetTransfers();
    }

    @Override
    public void onDestroy() {
        // Detaches before calling super, because super ends the process.
        TransferManager.getInstance().setService((Service) null);
        super.onDestroy();
    }

    public TransferServiceHandler createFileTransferHandler(){
        return new TransferServiceHandler();
    }

    @Override
    public String getProcessName() {
        return "com.orange.fr.cloudorange:fileTransfer";
    }
}
