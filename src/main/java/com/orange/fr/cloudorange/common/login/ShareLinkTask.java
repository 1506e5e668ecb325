/*
 * Fetches a mail share link for one cached file in the background and returns the link or null.
 * doInBackground goes through fetchShareLink to getShareLink. getShareLink resolves the local id
 * in the cache, then sends the file's external id with type FILE.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.Context;
import android.os.AsyncTask;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.ContentDestinationParams;
import com.orange.fr.cloudorange.common.api.request.CreateShareLinkRequest;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.RenameDto;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Job for fetching Share link ( AsyncTask )
 */
public class ShareLinkTask extends AsyncTask<Void, Void, String> {
    private static final AppLogger logger = AppLogger.forClass(ShareLinkTask.class);

   //Parameters
    private String fileId;

    /**
     * The context is not kept.
     */
    public ShareLinkTask(Context context, String fileId) {
        this.fileId = fileId;
    }

    @Override
    protected String doInBackground(Void... params) {
    	return fetchShareLink(params);
    }

    protected String fetchShareLink(Void... params) {
    	return getShareLink(fileId);
    }

    public String getShareLink(String fileId) {
        String shareLink = null;

        FileDto file  = CacheManager.getInstance().getFileById(fileId);
        // An id missing from the cache ends the task with null, and no request is sent.
        if (file == null) {
            logger.error("getShareLink", "Real file for ID " + fileId + " does not exists");
            return null;
        }

        try {
            //add file share
            CreateShareLinkRequest request = new CreateShareLinkRequest();
            request.setParameter(ContentDestinationParams.ids, file.getExternalId());
            request.setParameter(ContentDestinationParams.types, "FILE");
            request.setParameter(ContentDestinationParams.destination, "MAIL");

            RenameDto response = (RenameDto) request.abortHttpRequest();
            logger.debug("getShareLink", "Request MKLINK returns OK");
            // The link is read from the response's old-name field. A mediation error leaves it
            // null.
            shareLink = response.getOldName();
        } catch(MediationBaseException e) {
            logger.error("", "", e);
            logger.error("getShareLink", "Request MKLINK returns error");
        }
        return shareLink;
    }
}
