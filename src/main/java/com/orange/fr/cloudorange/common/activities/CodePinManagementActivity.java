/*
 * Settings screen that turns the PIN lock on or off and opens modification. On each resume it
 * reads the stored PIN and derives the toggle and the modify button from it. While the toggle is
 * set from code, updatingToggle and resumeInProgress stay true. The switch and modify listeners
 * hold this activity and can read those flags. This lets them tell a state refresh apart from a
 * user tap.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

public class CodePinManagementActivity extends BaseActivity {

	
	static final AppLogger logger = AppLogger.forClass(CodePinManagementActivity.class);

	
	private ToggleButton pinToggle;
	private Button modifyButton;	

	private PreferencesManager preferenceStore;
	
	boolean updatingToggle;
	
	boolean resumeInProgress = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DeviceInfo.isSmartphone()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.setContentView(R.layout.activity_code_pin_management);
		setTitle(getString(R.string.pinCodeSectionTitle).toLowerCase());

		pinToggle = (ToggleButton) findViewById(R.id.toggleButton);
		modifyButton = (Button) findViewById(R.id.modifyButton);

		TextView tv = (TextView) findViewById(R.id.textView01);
		tv.setText(R.string.pinCodeActivationTitle);
		
		pinToggle.setOnCheckedChangeListener(new CodePinSwitchListener(this));
		modifyButton.setOnClickListener(new CodePinModifyListener(this));

		configureActionBarDefault();

	}


	@Override
	public boolean canGoBack() {
		finish();
		// Runs after finish so the closing screen slides out with the push-left animation.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		return true;
	}


	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {}


	@Override
	protected void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
		super.onResume();


	    TrackingManager.getInstance().trackLockCode(this);
		
		// Get ref to shared preferences
		preferenceStore = PreferencesManager.getInstance();
		
		// Get pin code from preferences
		final String pinCode = preferenceStore.getString(PreferenceKey.UserPinCode, "");

		// Both flags are raised before setChecked, because setChecked can fire the change listener
		// synchronously.
		updatingToggle = true;
		resumeInProgress = true;
		// An empty string, the default when no PIN is stored, means the lock is off.
		pinToggle.setChecked((pinCode != null && !pinCode.equalsIgnoreCase("")));
		updatingToggle = false;

		// The modify button appears only when a PIN exists, since there is nothing to modify
		// otherwise.
		if (pinToggle.isChecked()) {
			modifyButton.setVisibility(View.VISIBLE);
		} else {
			modifyButton.setVisibility(View.GONE);
		}
		// Cleared only after the button visibility is settled, so the whole refresh counts as one
		// resume step.
		resumeInProgress = false;
	}



}
