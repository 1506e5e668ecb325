/*
 * Aborts a multipart upload on a background thread. doInBackground builds an AbortUploadMediation
 * with the stored object key and upload id, then calls abortHttpRequest. Any exception is only
 * logged, so the task always finishes with a null result.
 */
package com.orange.fr.cloudorange.common.api.upload.task;

import android.os.AsyncTask;

import com.orange.fr.cloudorange.common.h.param.ObjectUploadParams;
import com.orange.fr.cloudorange.common.api.request.AbortUploadMediation;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class CompleteUploadTask extends AsyncTask<Void, Void, Void> {
    private static final AppLogger LOGGER = AppLogger.forClass(CompleteUploadTask.class);

    private String objectKey;
    private String uploadId;

    /**
     * Both values identify the upload to abort and are kept until doInBackground runs.
     */
    public CompleteUploadTask(final String objectKey, final String uploadId) {
        this.objectKey = objectKey;
        this.uploadId = uploadId;
    }

    @Override
    protected Void doInBackground(Void... ignore) {
        try {
            AbortUploadMediation mediation = new AbortUploadMediation();
            mediation.setParameter(ObjectUploadParams.objectKey, objectKey);
            mediation.setParameter(ObjectUploadParams.uploadId, uploadId);
            mediation.abortHttpRequest();
        } catch (Exception it) {
            LOGGER.error("", "", it);
        }
        return null;
    }

}
