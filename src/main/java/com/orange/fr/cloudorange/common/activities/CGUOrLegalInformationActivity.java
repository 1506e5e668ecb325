/*
 * Shows either the terms of use or the legal information as HTML read from a raw resource into a
 * WebView, chosen by displayType. For the terms, displayButtons can add accept and deny buttons
 * whose listeners receive this activity. The back path then either logs the user out as a refusal
 * or returns to settings. The four display fields round-trip through the saved-state bundle:
 * onSaveInstanceState writes them under fixed keys and restoreState reads them back. onCreate and
 * onResume read them after super.onCreate has run.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.Button;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.login.CguAcceptTask;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CGUOrLegalInformationActivity extends BaseActivity {

	private LegalDocument displayType;
	private boolean displayButtons = false;
	boolean manageLoadingDialog;

	private WebView webView;

	private static final AppLogger logger = AppLogger.forClass(CGUOrLegalInformationActivity.class);

	boolean fromAuthent = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in restoreState; renaming one side silently resets
		// the field to its default.
		outState.putSerializable("display_type", displayType);
		outState.putBoolean("display_buttons", displayButtons);
		outState.putBoolean("manage_loading_dialog", manageLoadingDialog);
		outState.putBoolean("fromAuthent", fromAuthent);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// Stays null if the key is absent, in which case onCreate loads no content.
		displayType = (LegalDocument) savedInstanceState.getSerializable("display_type");
		displayButtons = savedInstanceState.getBoolean("display_buttons", false);
		manageLoadingDialog = savedInstanceState.getBoolean("manage_loading_dialog", false);
		fromAuthent = savedInstanceState.getBoolean("fromAuthent", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tracking is sent before super.onCreate, so it fires on every creation, including
		// recreation after rotation.
		TrackingManager.getInstance().trackTerms();

		super.onCreate(savedInstanceState);

		if (DeviceInfo.isSmartphone())
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.setContentView(R.layout.activity_infos_juridiques);
		// Default title; the CGU branch below overrides it, and the other branches set the same
		// value again.
		setTitle(getString(R.string.legalInformationTitle).toLowerCase());

		webView = (WebView) findViewById(R.id.webview_cgu);
		if (DeviceInfo.isTablet10()) {
			webView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
		}

		// Display the right content from raw resources according to the wanted
		// page
		if (displayType == LegalDocument.CGU) {
			setTitle(getString(R.string.CGUTitle).toLowerCase());
			if (displayButtons) {
				// Set when the accept and deny buttons are shown, which happens only for the
				// terms.
				checkStatusOnResume = false;
				findViewById(R.id.buttons).setVisibility(View.VISIBLE);
				Button acceptButton = (Button) findViewById(R.id.accept_button);
				Button denyButton = (Button) findViewById(R.id.deny_button);

				acceptButton.setOnClickListener(new CguLegalSyncListener(this));
				denyButton.setOnClickListener(new CguBackClickListener(this));
			} else {
				findViewById(R.id.buttons).setVisibility(View.GONE);
			}
		} else {

			if (displayType == LegalDocument.LegalInformation) {
				findViewById(R.id.buttons).setVisibility(View.GONE);
				setTitle(getString(R.string.legalInformationTitle).toLowerCase());
			} else {
				findViewById(R.id.buttons).setVisibility(View.GONE);
				setTitle(getString(R.string.legalInformationTitle).toLowerCase());
			}

		}

		if(displayType!=null) {
			// A null base URL and the explicit MIME type and encoding tell the WebView the string
			// is an HTML page rather than a URL.
			webView.loadDataWithBaseURL(null, loadRawResource(displayType.contentRes), "text/html", "UTF-8", null);
		}

		configureActionBarDefault();
	}

	@Override
	protected void onResume() {
		// Chooses which page view is tracked: a mandatory document counts as the terms, anything
		// else as legal information.
		setSessionEnabled(displayType.mandatory);
		if (fromAuthent) {
			// Cleared before super.onResume runs, so the base class resumes with the status check
			// already off.
			checkStatusOnResume = false;
		}
		super.onResume();
	}

	@Override
	public boolean canGoBack() {
		// Detaches any pending accept-task listener before leaving, whichever branch follows.
		CguAcceptTask.clearListener();
		if (displayButtons) {
			// When the buttons were shown, backing out is handled like pressing deny: the user is
			// logged out with the refusal redirect.
			SessionManager.getInstance().logout(RedirectError.CguRefusedWithRedirect);
		} else {
			this.startActivity(new Intent(this, SettingsActivity.class));
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		this.finish();
		// Always reports the back press as handled, because this activity has already finished
		// itself.
		return true;
	}

	/**
	 * Load raw resource given as parameter.
	 */
	private final String loadRawResource(int resId) {
		// loads the content of the raw resource
		InputStream inputStream = getResources().openRawResource(resId);

		// Grows as the 1024-byte chunks are copied in; a read error keeps whatever was copied so
		// far.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int counter;
		try {
			while ((counter = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, counter);
			}
		} catch (IOException e) {
			logger.error("loadResource", "", e);
		} finally {
			try {
				inputStream.close();
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("loadResource", "", e);
			}
		}

		// Decodes the collected bytes with the platform default charset; the WebView is then told
		// the content is UTF-8.
		return byteArrayOutputStream.toString();
	}

	private void setSessionEnabled(boolean expired) {

		// True sends the terms tracking event, false sends the legal information event.
		if (expired) {
			TrackingManager.getInstance().trackCgu();
		} else {
			TrackingManager.getInstance().trackLegalInfo();
		}
	}

	//nothing else to do n this subclass
	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {}


}
