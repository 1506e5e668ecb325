/*
 * Creates a share of the given content for the given recipients in the background while a loading
 * popup covers the screen. doInBackground fills a share-creation request with the content ids,
 * recipients, name, universe and optional description, then runs it; any mediation failure is
 * logged and gives false. onPostExecute closes the popup. It then either shows a success toast,
 * sets result code 4 and finishes the activity, or shows an error toast that tells the over-quota
 * case apart.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.h.exception.MediationParameterException;
import com.orange.fr.cloudorange.common.h.param.ShareCreateParams;
import com.orange.fr.cloudorange.common.api.request.CreateShareRequest;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.List;

import org.json.JSONArray;

class ShareContentTask extends AsyncTask<Void, Void, Boolean> {
    final ShareActivity activity;
    final List<String> contentIds;
    final JSONArray recipients;
    final String name;

    final String description;

    ShareContentTask(ShareActivity p_activity, List<String> p_contentIds, JSONArray p_recipients, String p_name, String p_description) {
        super();
        activity = p_activity;
        contentIds = p_contentIds;
        recipients = p_recipients;
        name = p_name;
        description = p_description;
    }

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs those two in order and
     * makes the write visible, so no extra locking is used.
     */
    private boolean overQuota = false;

    @Override
    protected void onPreExecute() {
        PopupManager.getInstance().showPopup(activity, PopupType.LOADING);
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false whenever setting a parameter or running the request throws.
        Boolean result = false;

        CreateShareRequest request = new CreateShareRequest();
        try {
            request.setListParameter(ShareCreateParams.contentIds, contentIds);
            // Notifications are always requested for the recipients.
            request.setParameter(ShareCreateParams.sendNotifications, "true");
            request.setArrayParameter(ShareCreateParams.recipients, recipients);
            request.setParameter(ShareCreateParams.name, name);
            request.setParameter(ShareCreateParams.universe, Universe.MY_DISK.name());
            // A null or empty description is left out of the request instead of being sent blank.
            if (description != null && description.length() > 0) {
                request.setParameter(ShareCreateParams.description, description);
            }

            result = (Boolean) request.execute();
        } catch (MediationParameterException exc) {
            ShareActivity.logger.error("doInBackground", "", exc);
        } catch (MediationException exc) {
            ShareActivity.logger.error("doInBackground", "", exc);
            // Only a MediationException whose error type is OVER_QUOTA sets this flag, and the
            // flag later picks the quota toast.
            overQuota = (exc.getErrorType() == MediationErrorCode.OVER_QUOTA);
        } catch (MediationBaseException exc) {
            ShareActivity.logger.error("doInBackground", "", exc);
        }

        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        PopupManager.getInstance().closePopup(activity, PopupType.LOADING);

        // The success text depends on whether a hub item was part of the share.
        if (result) {
            if (activity.containsHubItem) {
                CloudUtils.showToastResource(R.string.shareSuccessHub, Toast.LENGTH_LONG);
            } else {
                CloudUtils.showToastResource(R.string.shareSuccess, Toast.LENGTH_LONG);
            }
            // The calling screen receives result code 4 before this screen closes.
            activity.setResult(4);
            activity.finish();
        } else {
            if (overQuota) {
                CloudUtils.showToastResource(R.string.shareRequestOverQuota, Toast.LENGTH_LONG);
            } else {
                CloudUtils.showToastResource(R.string.shareRequestError, Toast.LENGTH_LONG);
                // Errors other than over-quota are tracked, and only when a hub item was shared.
                if (activity.containsHubItem) {
                    TrackingManager.getInstance().trackShareError(activity.shareMethod);
                }
            }
        }
    }
}
