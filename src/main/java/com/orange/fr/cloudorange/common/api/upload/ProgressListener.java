package com.orange.fr.cloudorange.common.api.upload;

/**
 * Callback that receives the total number of bytes written so far during an upload.
 */
public interface ProgressListener {

    void onProgress(long progress);

}
