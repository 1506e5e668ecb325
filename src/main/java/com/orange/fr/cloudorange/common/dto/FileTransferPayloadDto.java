/*
 * Carries the outcome of one transfer as a Serializable bean: its category, target folder id,
 * success flag, media type and the transfer record itself. No getter reads the record back; only
 * toString uses it. Because the record is a non-transient field, serializing a payload succeeds
 * only if the FileTransferDao instance is itself serializable.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.TransferCategory;

import java.io.Serializable;

public class FileTransferPayloadDto implements Serializable {

    private TransferCategory action;
    private String folderId;
    private boolean success;
    private MediaType fileType;
    private FileTransferDao file;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public TransferCategory getAction() {
        return action;
    }

    public void setAction(TransferCategory action) {
        this.action = action;
    }

    public MediaType getFileType() {
        return fileType;
    }

    public void setFileType(MediaType fileType) {
        this.fileType = fileType;
    }

    /**
     * Write-only: the record stored here surfaces only through toString.
     */
    public void setFile(final FileTransferDao file) {
        this.file = file;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileTransferPayloadDto ");
        sb.append("{action=");
        sb.append(action);
        sb.append(", folderId=");
        sb.append(folderId);
        sb.append(", success=");
        sb.append(success);
        sb.append(", fileType=");
        sb.append(fileType);
        sb.append(", file=");
        sb.append(file);
        sb.append('}');
        return sb.toString();
    }
}
