/*
 * Builds a share link for the given ids and types in the background and copies it to the
 * clipboard. A loading popup is shown in onPreExecute and closed in onPostExecute. A null link,
 * including one left null by an exception in MailLinkTask.createLink, shows an error toast
 * instead.
 */
package com.orange.fr.cloudorange.common.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

public class CopyToClipboardTask extends AsyncTask<Void, Void, String> {

    /**
     * Logger
     */
    private static final AppLogger logger = AppLogger.forClass(CopyToClipboardTask.class);
    /**
     * Passed unchanged, together with types, to MailLinkTask.createLink.
     */
    private String[] ids;
    private String[] types;
    private BaseActivity activity;

    public CopyToClipboardTask(BaseActivity activity, String[] ids, String[] type) {
        this.activity = activity;
        this.ids = ids;
        this.types = type;
    }

    /**
     * First, show loading
     */
    protected void onPreExecute() {
        PopupManager.getInstance().showPopupWithArgs(activity, PopupManager.PopupType.LOADING, true, false, new String[] {
                activity.getResources().getString(R.string.copyPasteWaiting), ""
        });
        super.onPreExecute();
    }

    protected String doInBackground(Void... arg0) {
        String url = null;

        try {
            url = MailLinkTask.createLink(ids, types);
        } catch (Exception e) {
            // Any exception is logged and leaves url null, which onPostExecute treats as failure.
            logger.error("", "", e);
        }

        return url;
    }

    /**
     * Copy the result to the clipboard
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void onPostExecute(String result) {
        // Closed before branching, so both the success and failure paths leave the popup closed.
        PopupManager.getInstance().closePopup(activity, PopupManager.PopupType.LOADING);

        if (result != null) {
            // Below API 11 only the text clipboard exists. From API 11 the content clipboard takes
            // a ClipData labelled "Copied Text".
            if (Build.VERSION.SDK_INT < 11) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setText(result);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", result));
            }

            CloudUtils.showToastResource(R.string.copyPasteOk, Toast.LENGTH_LONG);
        } else {
            CloudUtils.showToastResource(R.string.shareError, Toast.LENGTH_LONG);
        }

        super.onPostExecute(result);
    }
}
