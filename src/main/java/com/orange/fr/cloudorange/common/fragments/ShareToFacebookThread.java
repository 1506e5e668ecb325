/*
 * Background thread that posts a share message through the fragment's share helper. Any exception
 * is logged and reported with a toast.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class ShareToFacebookThread extends Thread {
    final OneFileViewMyCoFragment fragment;
    final String shareMessage;

    ShareToFacebookThread(OneFileViewMyCoFragment fragment, String shareMessage) {
        this.fragment = fragment;
        this.shareMessage = shareMessage;
    }

    public void run() {
        try {
            this.fragment.shareHelper.shareContent(this.shareMessage);
        } catch (Exception e) {
            OneFileViewMyCoFragment.logger.error("shareTo", "Unable to post on facebook", e);
            CloudUtils.showToastResource(R.string.shareError, Toast.LENGTH_LONG);
        }
        // This runs after the try block whether sharing succeeded or failed. It casts the
        // fragment's activity to BaseActivity and dismisses its popups.
        PopupManager.getInstance().dismissActivityPopups((BaseActivity) this.fragment.getActivity());
    }
}
