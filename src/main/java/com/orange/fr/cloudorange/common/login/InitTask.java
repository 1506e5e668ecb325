/*
 * Runs the splash-screen startup check and then either shows a versioning dialog or continues
 * navigation. doInBackground pauses, sends the versioning request and parses the reply into a
 * VersioningParser. handleResult then picks a dialog by action type, or calls onRefresh on the
 * splash activity. shouldShowMessage suppresses repeat MESSAGE and UPDATE_OPTIONAL dialogs on the
 * same day, reading the preferences that saveAmpData writes. The dialog buttons hand control to
 * listener objects that receive this task and the activity.
 */
package com.orange.fr.cloudorange.common.login;

import org.apache.http.HttpResponse;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.SplashscreenActivity;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.parsers.VersioningParser;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.util.Calendar;

/**
 * Init task:
 * - Run AMP check to check if a message is to be displayed
 * - Launch navigation when AMP check has been made
 */
public class InitTask extends ActivityTask<Void, Void, VersioningParser> {

	private static final AppLogger logger = AppLogger.forClass(InitTask.class);
	
	/**
	 * Constructor
	 *
	 * @param activity activity associated to task
	 */
	public InitTask(SplashscreenActivity activity) {
		super(activity);
	}

	@Override
	protected VersioningParser doInBackground(Void... params) {
			try {
				// Holds the splash screen for one second before the request; if the sleep is
				// interrupted, the error is logged and the request still goes ahead.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				logger.error("", "", e);
			}

		VersioningParser vp = new VersioningParser();

		HttpResponse result = vp.sendRequest();

		vp.parseResponse(result);

		return vp;
	}

	@Override
	protected void handleResult(VersioningParser vp) {
		// Call onRefresh in Splash Activity in order to run navigation
		SplashscreenActivity activity = (SplashscreenActivity) this.activity;

		// With no activity, no dialog is shown and onRefresh is never called, so navigation does
		// not start.
		if (this.activity == null) {
			logger.error("onPostExecute", "Activity is null !");
		} else {
			logger.debug("onPostExecute", "Get AMP action : " + vp.getActionType());
			logger.debug("onPostExecute", "Get AMP message : " + vp.getMessage());
			logger.debug("onPostExecute", "Get AMP Url : " + vp.getUrl());
   		logger.debug("onPostExecute", "Get AMP Url download : " + vp.getUrlDownload());

		// A false result here skips every dialog and goes straight to navigation, just as an
		// unrecognised action type does.
		if (shouldShowMessage(vp)) {

			if (vp.getActionType() == VersioningParser.ActionType.MESSAGE) {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.setMessage(vp.getMessage());
				// Message alert only has one response for closing
				dialog.setCancelable(false);
				// "OK"
				dialog.setPositiveButton(R.string.ok, new SplashRetryListener(this, activity));
				dialog.show();
			} else if (vp.getActionType() == VersioningParser.ActionType.UPDATE_OPTIONAL) {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.setMessage(vp.getMessage());
				dialog.setCancelable(false);
				// "Not now"
				dialog.setNegativeButton(R.string.notNow, new SplashReloadListener(this, activity));
				// "Install new version"
				dialog.setPositiveButton(activity.getString(R.string.installNewVersion), new SplashOpenUrlListener(this, vp, activity));
				dialog.show();
			} else if ((vp.getActionType() == VersioningParser.ActionType.UPDATE_MANDATORY)) {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.setMessage(vp.getMessage());
				dialog.setCancelable(false);
				// "Install new version"
				dialog.setPositiveButton(activity.getString(R.string.installNewVersion), new SplashOpenLinkListener(this, vp, activity));
				// "Quit"
				dialog.setNegativeButton(R.string.quitDialogTitle, new SplashExitListener(this, activity));
				dialog.show();
			} else if (vp.getActionType() == VersioningParser.ActionType.END_OF_LIFE) {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.setMessage(vp.getMessage());
				// Message alert only has one response for closing
				dialog.setCancelable(false);
				// "OK"
				dialog.setPositiveButton(R.string.ok, new SplashCloseListener(this, activity));
				dialog.show();
			} else  {
				activity.onRefresh();
			}
		} else {
			activity.onRefresh();
		}
		}
	}

	private boolean shouldShowMessage(VersioningParser vp) {
		boolean result = true;

		// Only these two action types are limited to one display; every other type returns true,
		// so mandatory-update and end-of-life dialogs appear on each launch.
		if (vp.getActionType() == VersioningParser.ActionType.MESSAGE || vp.getActionType() == VersioningParser.ActionType.UPDATE_OPTIONAL) {
			PreferencesManager prefs = PreferencesManager.getInstance();

			// Last AMP show date is day-month-year
			String lastAmpShowDate = prefs.getString(PreferenceKey.LastAmpShowDate, "");
			logger.trace("doShowMessage", "Last AMP show date : " + lastAmpShowDate);
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so the fifth of March gives "5-2-" followed by the
			// year. The key only has to match the one saveAmpData builds the same way.
			String currentDate = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
			// A different day, or an empty stored value on first run, counts as not yet shown;
			// saving here makes a second launch that day reach the finer checks below.
			if ( !currentDate.equalsIgnoreCase(lastAmpShowDate) ) {
				logger.info("doShowMessage", "AMP not showed today");
				saveAmpData(vp);
			} else {
				String lastAmpAction = prefs.getString(PreferenceKey.LastAmpAction, "");
				if ( !vp.getActionType().name().equalsIgnoreCase(lastAmpAction) ) {
					logger.info("doShowMessage", "Last AMP action is different (lastAmpAction=" + lastAmpAction + ", currentAmpAction=" + vp.getActionType().name() + ")");
					saveAmpData(vp);
				} else {
					String lastAmpMessage = prefs.getString(PreferenceKey.LastAmpMessage, "");
					// A null message is treated as unchanged, so the check falls through to the
					// URL comparison.
					if ( (vp.getMessage() != null) && !vp.getMessage().equalsIgnoreCase(lastAmpMessage) ) {
						logger.info("doShowMessage", "Last AMP message is different (lastAmpMessage=" + lastAmpMessage + ", currentAmpMessage=" + vp.getMessage() + ")");
						saveAmpData(vp);
					} else {
						String lastAmpUrl = prefs.getString(PreferenceKey.LastAmpUrl, "");
						// If the action type matches and both message and URL are null or equal,
						// ignoring case, to the stored values, the dialog is suppressed for the
						// rest of the day.
						if ( (vp.getUrl() != null) && !vp.getUrl().equalsIgnoreCase(lastAmpUrl) ) {
							logger.info("doShowMessage", "Last AMP Url is different (lastAmpUrl=" + lastAmpUrl + ", currentAmpUrl=" + vp.getUrl() + ")");
							saveAmpData(vp);
						} else {
							logger.info("doShowMessage", "AMP is already showed !");
							result = false;
						}
					}
				}
			}
		} else {
			logger.info("doShowMessage", "Only check AMP showed for actions MESSAGE & UPDATE_OPTIONAL");
		}

		return result;
	}

	/**
	 * Records the date, action, message and URL whenever shouldShowMessage decides to show a
	 * dialog, so the next check that day compares against this display.
	 */
	private void saveAmpData(VersioningParser vp) {
		Calendar calendar = Calendar.getInstance();
		String currentDate = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

		logger.info("saveAMPMessage", "Save AMP data {lastAmpShowDate=" + currentDate + ", lastAmpAction=" + vp.getActionType().name() + ", lastAmpMessage=" + vp.getMessage() + ", lastAmpUrl=" + vp.getUrl() + "}");
		PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();

		editor.putString(PreferenceKey.LastAmpShowDate, currentDate);
		editor.putString(PreferenceKey.LastAmpAction, vp.getActionType().name());
		editor.putString(PreferenceKey.LastAmpMessage, vp.getMessage());
		editor.putString(PreferenceKey.LastAmpUrl, vp.getUrl());

		// Without this commit the edits are never persisted, and the same message would show again
		// on the next launch.
		editor.commit();
	}

	@Override
	public boolean isCancellable() {
		// The startup check cannot be cancelled, because navigation from the splash screen only
		// continues through handleResult.
		return false;
	}

}
