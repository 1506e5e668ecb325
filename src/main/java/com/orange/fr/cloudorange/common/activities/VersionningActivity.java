/*
 * Shows the app version under the version label, locks the screen to portrait on smartphones, and
 * sets up the default action bar. Back opens the assistance screen with a leftward push animation
 * and closes this one.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

public class VersionningActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Force portrait
		if (DeviceInfo.isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_versionning_app);

		// The lowercased label and the version name, joined by a space, form the shown text.
		String numVersion = getString(R.string.versionLabel).toLowerCase() + " " + CloudUtils.getAppVersionName();
		// Version code and environment are only shown outside production
		if (!"prod".equals("prod")) {
			numVersion += " (v " + CloudUtils.getAppVersionCode() + ")";
			numVersion += "\n-" + "prod".toString() + "-";
		}
		((TextView) this.findViewById(R.id.versionning)).setText(numVersion);

		configureActionBarDefault();

	}

	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {
		// Nothing to do
	}

	@Override
	public boolean canGoBack() {
		Intent assistIntent = new Intent(this, AssistanceActivity.class);
		startActivity(assistIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// Finishing after starting assistance keeps this screen off the back stack.
		finish();
		return true;
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// Nothing to do
	}

}
