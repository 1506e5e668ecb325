/*
 * Shares content on Facebook in two steps: shareContent runs ShareLinkTask to turn the content
 * into a link, then postOnWall builds a link post and shows the SDK share dialog on the UI thread
 * through ShowShareDialogTask. The dialog's outcome reaches ShareResultCallback, which reads
 * listener from this helper. The Facebook SDK delivers dialog results through the CallbackManager,
 * so the activity has to pass its results to the one returned by getCallbackManager.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.login.ShareLinkTask;

import java.util.concurrent.ExecutionException;

public class FacebookShareHelper {

	private static final AppLogger logger = AppLogger.forClass(FacebookShareHelper.class);

	private Activity activity;
	ShareListener listener;

	CallbackManager callbackManager;
	ShareDialog shareDialog;

	public FacebookShareHelper(Activity activity, ShareListener listener) {
		this.activity = activity;
		this.listener = listener;
		// The SDK is initialised before the ShareDialog is built on the next lines.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(activity);
	}

	public void shareContent(String content) {
		AsyncTask<Void, Void, String> task = new ShareLinkTask(activity, content).execute();
		String shareLink = null;
		try {
			// get blocks the calling thread until the task ends; an interrupt or a task failure
			// leaves shareLink null, which shows the share error toast.
			shareLink = task.get();
		} catch (InterruptedException e){
		} catch (ExecutionException e) {
		}
		if (shareLink == null) {
			CloudUtils.showToastResource(R.string.shareError, Toast.LENGTH_LONG);
		} else {
			postOnWall(shareLink, "http://static-resources.example/mobile/logos/logo.png");
		}
	}

	private boolean postOnWall(String url, String imageUrl) {

		boolean postResult = true;

		try {
			ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setImageUrl(Uri.parse(imageUrl));
			ShareLinkContent shareContent = builder.build();
			// A new ShareResultCallback is registered on each post, tying this dialog's outcome to
			// this helper's listener.
			shareDialog.registerCallback(callbackManager, new ShareResultCallback(this));
			// When the dialog cannot show link content nothing is displayed, and the method still
			// returns true.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				activity.runOnUiThread(new ShowShareDialogTask(this, shareContent));
			}
		} catch (Exception e) {
			postResult = false;
			logger.warn("[postOnFaceBookWall] Error while posting on wall", e);
		}

		return postResult;
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
}
