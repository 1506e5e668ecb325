package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

/**
 * CodePinActivity class
 * Activity that manages creation, modification and deactivation of pin code by the user
 *
 */
public class CodePinActivity extends Activity implements OnClickListener
{
	/**
	 * The Enum PinMode.
	 */
	public enum PinMode
	{
		/**
		 * ACTIVATE, DEACTIVATE and VERIFY open with the confirmation prompt. MODIFY opens with the
		 * modification title.
		 */
		ACTIVATE, DEACTIVATE, MODIFY, VERIFY
	};

	/** The Constant logger. */
	final static AppLogger logger = AppLogger.forClass(CodePinActivity.class);

	/** The pin editText. */
	EditText pinEditText;

	/** The pin text view. */
	TextView pinTextView;

	/** The keypad images. */
	private ImageView key1Image, key2Image, key3Image, key4Image, key5Image, key6Image, key7Image, key8Image, key9Image, key0Image, keyBackImage; 

	/** The stored pin. */
	String storedPin = "";

	/** The mode. */
	PinMode mode = null;

	/** The allow navigation. */
	boolean allowNavigation = true;

	/** The first error shown. */
	boolean firstErrorShown = false;

	/** The second error shown. */
	boolean secondErrorShown = false;

	/** The keep session. */
	boolean keepSession = false;

	/** Preferences Manager. */
	PreferencesManager preferenceStore;

	/** The pin length. */
	private static int pinLength = 4;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_code_pin);

		if (DeviceInfo.isSmartphone()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		pinTextView = (TextView) findViewById(R.id.code_pin_text_view);

		// Get mode from Intent
		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// mode stays null without a "mode" extra. onConfigurationChanged,
			// showBackgroundOverlay and onBackPressed call mode.equals, so callers are expected to
			// always pass it.
			mode = (PinMode) extras.get("mode");
			showBackgroundOverlay();

			if (mode == PinMode.ACTIVATE || mode == PinMode.DEACTIVATE || mode == PinMode.VERIFY)
			{
				pinTextView.setText(R.string.pinCodeActivationConfirmation);
			} else if (mode == PinMode.MODIFY)
			{
				pinTextView.setText(R.string.pinCodeModificationTitle1);
			}
		}

		// Get ref to shared preferences
		preferenceStore = PreferencesManager.getInstance();

		// Get pin code from SharedPreferences
		storedPin = preferenceStore.getString(PreferenceKey.UserPinCode, "");

		this.pinEditText = (EditText) findViewById(R.id.code_pin_edit_text);
		this.key1Image = (ImageView) findViewById(R.id.code_pin_clav_01);
		this.key2Image = (ImageView) findViewById(R.id.code_pin_clav_02);
		this.key3Image = (ImageView) findViewById(R.id.code_pin_clav_03);
		this.key4Image = (ImageView) findViewById(R.id.code_pin_clav_04);
		this.key5Image = (ImageView) findViewById(R.id.code_pin_clav_05);
		this.key6Image = (ImageView) findViewById(R.id.code_pin_clav_06);
		this.key7Image = (ImageView) findViewById(R.id.code_pin_clav_07);
		this.key8Image = (ImageView) findViewById(R.id.code_pin_clav_08);
		this.key9Image = (ImageView) findViewById(R.id.code_pin_clav_09);
		this.key0Image = (ImageView) findViewById(R.id.code_pin_clav_0);
		this.keyBackImage = (ImageView) findViewById(R.id.code_pin_clav_back);

		key1Image.setOnClickListener(this);
		key2Image.setOnClickListener(this);
		key3Image.setOnClickListener(this);
		key4Image.setOnClickListener(this);
		key5Image.setOnClickListener(this);
		key6Image.setOnClickListener(this);
		key7Image.setOnClickListener(this);
		key8Image.setOnClickListener(this);
		key9Image.setOnClickListener(this);
		key0Image.setOnClickListener(this);
		keyBackImage.setOnClickListener(this);

		enableKeypad();


	}

	/**
	 * Enables the keypad.
	 */
	final void enableKeypad() {
		key1Image.setClickable(true);
		key2Image.setClickable(true);
		key3Image.setClickable(true);
		key4Image.setClickable(true);
		key5Image.setClickable(true);
		key6Image.setClickable(true);
		key7Image.setClickable(true);
		key8Image.setClickable(true);
		key9Image.setClickable(true);
		key0Image.setClickable(true);
		keyBackImage.setClickable(true);
	}

	/**
	 * Disables the keypad.
	 */
	private void disableKeypad() {
		key1Image.setClickable(false);
		key2Image.setClickable(false);
		key3Image.setClickable(false);
		key4Image.setClickable(false);
		key5Image.setClickable(false);
		key6Image.setClickable(false);
		key7Image.setClickable(false);
		key8Image.setClickable(false);
		key9Image.setClickable(false);
		key0Image.setClickable(false);
		keyBackImage.setClickable(false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// debugMode is true while this screen is in front. onPause clears it again unless
		// keepSession is set.
		MyCo.debugMode = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Close
		setWasInBackground(true);

		if (!keepSession) {
			MyCo.debugMode = false;
		}

		// if the mode is verify, the box mustn't be closed !
		if (mode != PinMode.VERIFY)
				this.finish();
	}

	/**
	 * Stores whether the activity was in the background
	 *
	 * @param wasInBackground the new was in background
	 */
	public void setWasInBackground(boolean wasInBackground) {

		preferenceStore = PreferencesManager.getInstance();
		PreferencesEditor editor = preferenceStore.edit();

		editor.putBoolean(PreferenceKey.WasInBackground, wasInBackground);

		editor.commit();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// checks if the code pin window is window mode
		boolean isInWindowMode = mode.equals(PinMode.VERIFY) ? true : false;

		if (isInWindowMode)
			showBackgroundOverlay();
	}

	/**
	 * Draws a grey background with opacity.
	 */
	private void showBackgroundOverlay()
	{
		try
		{
			// if the mode is verify, the box must be in window mode
			if (!mode.equals(PinMode.VERIFY))
			{
				final LinearLayout greyOverlay = (LinearLayout)findViewById(R.id.code_pin_background_grey);
				// Alpha 153 of 255 gives a 60 percent opaque black overlay behind the keypad.
				greyOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0));
			}
		}
		catch (OutOfMemoryError e)
		{
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.code_pin_clav_01:
			pinEditText.setText(appendDigit("1", pinEditText));
			break;
		case R.id.code_pin_clav_02:
			pinEditText.setText(appendDigit("2", pinEditText));
			break;
		case R.id.code_pin_clav_03:
			pinEditText.setText(appendDigit("3", pinEditText));
			break;
		case R.id.code_pin_clav_04:
			pinEditText.setText(appendDigit("4", pinEditText));
			break;
		case R.id.code_pin_clav_05:
			pinEditText.setText(appendDigit("5", pinEditText));
			break;
		case R.id.code_pin_clav_06:
			pinEditText.setText(appendDigit("6", pinEditText));
			break;
		case R.id.code_pin_clav_07:
			pinEditText.setText(appendDigit("7", pinEditText));
			break;
		case R.id.code_pin_clav_08:
			pinEditText.setText(appendDigit("8", pinEditText));
			break;
		case R.id.code_pin_clav_09:
			pinEditText.setText(appendDigit("9", pinEditText));
			break;
		case R.id.code_pin_clav_0:
			pinEditText.setText(appendDigit("0", pinEditText));
			break;
		case R.id.code_pin_clav_back:
			pinEditText.setText(removeLastDigit(pinEditText));
			break;
		default:
			break;
		}

		// The check is on exact length, 4 digits. Disabling the keypad first stops a fifth digit
		// from being typed while CodePinTask runs, and the keypad stays disabled until
		// enableKeypad is called again.
		String pin = pinEditText.getText().toString();
		if (pin.length() == pinLength) {

			disableKeypad();
			new CodePinTask(this, pin).execute();
		}

	}

	/**
	 * Save pin code.
	 *
	 * @param pin the pin
	 * @param sync the sync
	 */
	void savePinCode(String pin, boolean sync)
	{
		PreferencesEditor editor = preferenceStore.edit();

		editor.putString(PreferenceKey.UserPinCode, pin);

		editor.commit();

	}

	/**
	 * To implement the 2 chances for inputing PIN feature
	 */
	final void handleAttemptResult() {

		pinEditText.setText("");	

		if (  !firstErrorShown & !secondErrorShown )
		{
			firstErrorShown = true;
			secondErrorShown =false;
			Toast.makeText( getApplicationContext(), R.string.pinCodeError, Toast.LENGTH_SHORT).show();
		}		
		else							
			if ( firstErrorShown )
			{
				firstErrorShown = false;
				secondErrorShown = true;
				Toast.makeText( getApplicationContext(), R.string.pinCodeError, Toast.LENGTH_SHORT).show();
			}
			else 
				if ( secondErrorShown )
				{
					firstErrorShown = false;
					secondErrorShown = false;
					setResult(RESULT_CANCELED);
					SessionManager.getInstance().logout(RedirectError.PinCode);
					finish();
				}
	}

	/**
	 * Append digit.
	 *
	 * @param inputChar the input char
	 * @param view the view
	 * @return the string
	 */
	private String appendDigit(String inputChar, TextView view) {
		return view.getText().toString() + inputChar;
	}

	/**
	 * Removes the last digit.
	 *
	 * @param view the view
	 * @return the string
	 */
	private String removeLastDigit(TextView view) {
		String value = view.getText().toString();

		// Backspace on an empty field leaves it empty instead of failing on substring.
		if (value != null && !value.equalsIgnoreCase("")) {
			value = value.substring(0, view.length()-1);
		} else {
			value = "";
		}

		return value;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		// if the mode is not verify, launch the default backButton
		if (!mode.equals(PinMode.VERIFY))
				super.onBackPressed();
	}

}
