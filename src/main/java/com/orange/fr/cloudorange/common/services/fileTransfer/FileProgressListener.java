package com.orange.fr.cloudorange.common.services.fileTransfer;

/**
 * Implemented by TransferThread, which passes each call to its progress listener.
 */
public interface FileProgressListener {
    /**
     * Listener to update progress
     *
     * @param current Current transferred bytes
     * @param total Total size
     */
    public void onProgress(long current, long total);
}
