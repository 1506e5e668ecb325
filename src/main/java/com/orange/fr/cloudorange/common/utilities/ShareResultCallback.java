/*
 * Receives Facebook share dialog outcomes for a FacebookShareHelper, shows a toast for each
 * outcome and forwards it to the helper's listener when one is set.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.orange.fr.cloudorange.R;

class ShareResultCallback implements FacebookCallback {

    final FacebookShareHelper owner;

    ShareResultCallback(FacebookShareHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        // The SDK result is cast to Sharer.Result; any other type would throw ClassCastException
        // here.
        handleResult((Sharer.Result) result);
    }

    /**
     * A non-empty post id shows the posted toast, a result without one shows the error toast, and
     * a null result shows the cancelled toast; in all three cases the listener receives
     * onShareSuccess.
     */
    public void handleResult(Sharer.Result result) {

    	if (result != null) {
    		if (result.getPostId() != null && !result.getPostId().isEmpty()) {
    			CloudUtils.showToastResource(R.string.shareFacebookPostOk, Toast.LENGTH_LONG);
    		} else {
    			CloudUtils.showToastResource(R.string.shareFacebookError, Toast.LENGTH_LONG);
    		}
    	} else {
    		CloudUtils.showToastResource(R.string.shareFacebookPostCancelled, Toast.LENGTH_LONG);
    	}

    	// The listener is read from the owner at call time, so a listener changed after the dialog
    	// opened is the one notified.
    	if (owner.listener != null) {
    		owner.listener.onShareSuccess();
    	}
    }

    @Override
    public void onCancel() {
        CloudUtils.showToastResource(R.string.shareFacebookPostCancelled, Toast.LENGTH_LONG);
        if (owner.listener != null) {
    		owner.listener.onShareCancel();
    	}
    }

    @Override
    public void onError(FacebookException error) {
        CloudUtils.showToastResource(R.string.shareFacebookError, Toast.LENGTH_LONG);
        if (owner.listener != null) {
    		owner.listener.onShareError();
    	}
    }
}
