/*
 * Pairs a sync status with a transfer error in one public-field holder. The constructor overwrites
 * the None default, so passing null leaves error null.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;

public class FileTransferResultDto {

    public SyncStatus status;
    public TransferError error = TransferError.None;

    public FileTransferResultDto(SyncStatus status, TransferError error) {
        this.status = status;
        this.error = error;
    }

    @Override
    public String toString() {
        return "FileTransferResultDto {" + status + " / " + error + "}";
    }
}
