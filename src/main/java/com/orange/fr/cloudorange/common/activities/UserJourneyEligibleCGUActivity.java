/*
 * Shows a legal document in a WebView: the HTML comes from the raw resource named by displayType,
 * is read into a string by loadRawResource, and is loaded without a base URL. The saved state
 * keeps displayType under "display_type" so that a recreated screen shows the same document. Its
 * mandatory flag chooses between the terms title and the legal-information title.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activite pour afficher un webview avec des informations légales
 */
public class UserJourneyEligibleCGUActivity extends BaseUserJourneyActivity {

	private static final AppLogger LOGGER = AppLogger.forClass(UserJourneyEligibleCGUActivity.class);

	private WebView		webView;

	private LegalDocument	displayType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		themeResId = R.style.Myco;
		super.onCreate(savedInstanceState);
		checkStatusOnResume = false;

		setContentView(R.layout.activity_ujourney_eligible_cgu);

		if (DeviceInfo.isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		webView = (WebView) findViewById(R.id.webview_cgu);
		// Tablets flagged by isTablet10 render the page at the closer zoom density.
		if (DeviceInfo.isTablet10()) {
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
		// With no displayType the WebView stays empty, and the title below falls back to the
		// legal-information text.
		if (displayType != null)
			webView.loadDataWithBaseURL(null, loadRawResource(displayType.contentRes), "text/html", "utf-8", null);

		if (displayType != null && displayType.mandatory) {
			setTitle(getString(R.string.CGUTitle).toLowerCase());
		} else
			setTitle(getString(R.string.legalInformationTitle).toLowerCase());

		Button bButton = (Button) findViewById(R.id.Button01);

		bButton.setOnClickListener(new UserJourneyEligibleCguCloseListener(this));

	}

	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {
		// Nothing to do
	}

	@Override
	protected void configureActionBarDefault() {
		setDefaultTitle();
	}

	@Override
	public boolean canGoBack() {
		// Back closes the screen directly and reports it as handled.
		UserJourneyEligibleCGUActivity.this.finish();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("display_type", displayType);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);

		displayType = (LegalDocument) savedInstanceState.getSerializable("display_type");
	}

	/**
	 * Copies the raw resource into a memory buffer in 1024-byte chunks and returns it as a string
	 * in the platform default charset. A read error is logged and whatever was read so far is
	 * returned; errors while closing are also only logged.
	 */
	private final String loadRawResource(int data) {

		ByteArrayOutputStream baos = null;
		InputStream is = null;
		Resources res = getApplicationContext().getResources();
		is = res.openRawResource(data);
		baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			LOGGER.error("", "", e);
		} finally {
			try {
				is.close();
				baos.close();
			} catch (IOException e) {
				LOGGER.error("", "", e);
			}
		}

		return baos.toString();
	}

}
