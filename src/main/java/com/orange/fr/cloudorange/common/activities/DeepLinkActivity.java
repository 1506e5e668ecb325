/*
 * Receives a URI from another app and maps it to a DeepLinkTarget. If the user is logged in and
 * allowed, it opens the matching screen. The intent is built on a background task behind a loading
 * popup. Once that intent is started, this translucent activity finishes itself. A missing or
 * unknown target finishes at once. A user who is not logged in, or is restricted from a target
 * that needs no authentication, gets a dialog with a close button instead.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * This Activity is meant to be launch form a third party application
 * and will receive a uri to launch a particular service/activity in our app.
 */
public class DeepLinkActivity extends BaseActivity {

	private final static AppLogger logger = AppLogger.forClass(DeepLinkActivity.class);
	private DeepLinkTarget deepLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-class settings are assigned before super.onCreate is called: a translucent
		// theme, no splash screen and no status check.
		themeResId = R.style.Myco_Transluscent;
		showSplashscreen = false;
		checkStatusOnResume = false;		
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null) {
			// A launch without data leaves deepLink null, so the activity finishes below.
			deepLink = DeepLinkTarget.fromUri(uri);
		}

		logger.debug("onCreate", "DeepLink received : " + deepLink);

		if (deepLink != null) {
			// Proceeds only when logged in and either unrestricted or targeting a link that
			// requires authentication; for example, a restricted user with a link not requiring
			// authentication gets the restricted-access dialog.
			if (SessionManager.getInstance().isUserLogged() && (!UserJourneyManager.getInstance().isUserRestricted() || deepLink.isAuthRequired())) {
				if (deepLink != DeepLinkTarget.Unknown) {
					// unique_keep_old keeps an already-running instance of this task rather than
					// starting a second one.
					AsyncTaskManager.getInstance().execute(new DeepLinkLoadTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_old, null);
				} else {
					finish();
				}
			} else {
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.app_name_long);
				// The message distinguishes a logged-in but restricted user from one who is not
				// logged in.
				if (SessionManager.getInstance().isUserLogged()) {
					dialog.setMessageRes(R.string.deepLinkRestrictedAccessErrorMessage);
				} else {
					dialog.setMessageRes(R.string.deepLinkNotLoggedErrorMessage);
				}
				dialog.setOnCancelListener(new DeepLinkDismissListener(this));
				dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.deepLinkClosePopupButton), new DeepLinkCloseListener(this));
				dialog.show();
			}
		} else {
			finish();
		}
	}

	@Override
	protected boolean canGoBack() {
		finish();
		return true;
	}

	/**
	 * Loading-popup lifecycle: onPreExecute opens it, doInBackground builds the target intent, and
	 * handleResult passes the intent to launchIntent, which closes the popup, starts the target
	 * and finishes this activity.
	 */
	private class DeepLinkLoadTask extends ActivityTask {

		public DeepLinkLoadTask(Activity activity) {
			super(activity);
		}

		@Override
		public boolean isCancellable() {
			// The loading popup cannot be dismissed to abort the navigation.
			return false;
		}

		@Override
		protected void onPreExecute() {
			PopupManager.getInstance().showPopupForObject(DeepLinkActivity.this, this,  PopupType.LOADING, false, true);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The generic Object array is cast to Void[] to match buildIntent's signature; the
			// parameters are not otherwise used.
			return buildIntent((Void[])params);
		}

		@Override
		protected void handleResult(Object result) {
			launchIntent((Intent)result);
		}

		protected void launchIntent(Intent intent) {
			PopupManager.getInstance().closePopup(DeepLinkActivity.this, PopupType.LOADING);
			DeepLinkActivity.this.startActivity(intent);
			DeepLinkActivity.this.finish();
		}

		protected Intent buildIntent(Void...params) {
			// Reads the deepLink field, which onCreate has already checked is neither null nor
			// Unknown before starting this task.
			return deepLink.createIntent(DeepLinkActivity.this);
		}

	}

	//just implement the method because no messages are sent in this subclass
	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {}

	@Override
	protected void restoreState(Bundle savedInstanceState) {}

}
