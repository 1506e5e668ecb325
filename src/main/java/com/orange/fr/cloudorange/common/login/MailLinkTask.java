/*
 * Requests a share link meant for mail delivery for a set of contents, and returns it as a string
 * or null. doInBackground goes through fetchLink to the static createLink, which can also be
 * called directly without a task. The ids and types arrays are matched by the server only through
 * their joined strings.
 */
package com.orange.fr.cloudorange.common.login;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.ContentDestinationParams;
import com.orange.fr.cloudorange.common.api.request.CreateShareLinkRequest;
import com.orange.fr.cloudorange.common.dto.RenameDto;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * AsyncTask for mail link
 */
public class MailLinkTask extends AsyncTask<Void, Void, String> {
    private static final AppLogger logger = AppLogger.forClass(MailLinkTask.class);


    private String[] ids;
    private String[] types;

     @Override
    protected String doInBackground(Void... params) {
        return fetchLink(params);
    }

    protected String fetchLink(Void... params) {
    	return createLink(ids, types);
    }

    public static String createLink(String[] ids, String[] types) {
        String shareLink = null;

        // Ids are joined with "|" and types with ",", e.g. {"a","b"} and {"FILE","FOLDER"} become
        // "a|b" and "FILE,FOLDER".
        String idsString = TextUtils.join("|", ids);
        String typesString = TextUtils.join(",", types);

        try {
            //add file share
            CreateShareLinkRequest request = new CreateShareLinkRequest();
            request.setParameter(ContentDestinationParams.ids, idsString);
            request.setParameter(ContentDestinationParams.types, typesString);
            request.setParameter(ContentDestinationParams.destination, "MAIL");

            RenameDto response = (RenameDto) request.abortHttpRequest();
            logger.info("Request MKLINK returns OK");
            // The link is read from the response's old-name field.
            shareLink = response.getOldName();
        } catch(MediationBaseException e) {
            logger.error("", "", e);
            logger.error("Request MKLINK returns OTHER_ERROR");
        }
        return shareLink;
    }
}
