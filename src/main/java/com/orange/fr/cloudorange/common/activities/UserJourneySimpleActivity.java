/*
 * Drives the user-journey screen for one eligibility state. onCreate sends the matching tracking
 * event through applyUserStatus, then either fills the view at once or first fetches quota figures
 * with UserInfoLoadTask. onShowControls and updateUserInfoView write the title, description, user
 * name and buttons for the state, and loadStorageView turns the byte quota into gigabyte text.
 * maxSpace and usedSpace are shared by the background task, the storage view and the saved state,
 * with -1 marking an unknown value. Back returns to the dashboard after a purchase, or ends the
 * session when the journey started at authentication.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.api.request.GetUserInformationRequest;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.UserInformationsDto;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.PurchaseType;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.text.DecimalFormat;

/**
 * Activité par défaut pour le parcours utilisateur
 */
public class UserJourneySimpleActivity extends BaseUserJourneyActivity {

	private static final AppLogger LOGGER = AppLogger.forClass(UserJourneySimpleActivity.class);

	// Global layout
	private TextView titleView;

	private TextView descView;
	private Button continueButton;
	private RelativeLayout validationLayout;
	private Button disconnectButton;
	private Button changeAccountButton;

	// Welcome layout
	private LinearLayout welcomeLayout;

	private TextView nameView;
	private TextView loginView;

	// Loading layout
	private TextView storageDescView;

	private PreferencesManager userInfoManager;

	/**
	 * Set here only from the saved state by restoreState. onCreate rejects END_SUBSCRIBE while it
	 * is still null, and PremiumOption triggers the subscribe-confirmation tracking.
	 */
	private PurchaseType occOption = null;

	/**
	 * Quota in bytes, -1 until it is loaded from the server or restored. Both values must be set
	 * for onCreate to skip the network load.
	 */
	private long maxSpace = INVALID_STORAGE;
	private long usedSpace = INVALID_STORAGE;
	private static final long INVALID_STORAGE = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		themeResId = R.style.Myco;
		super.onCreate(savedInstanceState);
		checkStatusOnResume = false;

		// The intent extras are handed unchanged to the continue listener.
		Bundle b = getIntent().getExtras();

		setContentView(R.layout.activity_ujourney);

		welcomeLayout = (LinearLayout) findViewById(R.id.welcome_layout);
		titleView = (TextView) findViewById(R.id.title);
		nameView = (TextView) findViewById(R.id.name);
		loginView = (TextView) findViewById(R.id.login);
		storageDescView = (TextView) findViewById(R.id.storage_desc);
		descView = (TextView) findViewById(R.id.desc);
		continueButton = (Button) findViewById(R.id.continueButon);
		validationLayout = (RelativeLayout) findViewById(R.id.layoutValidation);
		changeAccountButton = (Button) findViewById(R.id.buttonChangeAccount);
		disconnectButton = (Button) findViewById(R.id.buttonDisconnect);

		// Kept in a field because the background task writes the quota and email through it.
		userInfoManager = PreferencesManager.getInstance();

		// An END_SUBSCRIBE journey cannot go on without knowing which option was bought, so the
		// screen fails at once.
		if (journey == EligibilityState.END_SUBSCRIBE && occOption == null) {
			throw new IllegalArgumentException("OCC Option extra must be setted");
		}

		LOGGER.debug("onCreate", "Open userJourney : userStatus=" + journey + ", occOption=" + occOption);

		// Tracking runs before any view is filled and once per onCreate, so a recreated activity
		// tracks again.
		this.applyUserStatus(journey);

		if (journey.isElected()) {
			// Elected users see storage. If both quota values survived in the saved state, or the
			// account has a hub folder (where loadStorageView hides storage anyway), the view is
			// built at once with no request.
			if ((maxSpace != INVALID_STORAGE && usedSpace != INVALID_STORAGE) || UserJourneyManager.getInstance().hasHubFolder()) {
				LOGGER.debug("onCreate", "UserStatus is A Route or Cloud+ (" + UserJourneyManager.getInstance().hasHubFolder()
						+ ") - storage restored");
				loadStorageView();
				onShowControls();
			} else {
				LOGGER.debug("onCreate", "UserStatus is A Route & not Cloud+ (" + UserJourneyManager.getInstance().hasHubFolder()
						+ ") - load user infos");

				// storage view will be loaded after data load
				UserInfoLoadTask userInfoLoad = new UserInfoLoadTask(this);
				// Here the controls are filled later from handleResult, once the task finishes;
				// until then showProgress hides the content.
				AsyncTaskManager.getInstance().execute(userInfoLoad, AsyncTaskManager.TaskUniqueness.unique_keep_new);
			}

		} else {
			LOGGER.debug("onCreate", "UserStatus is not A Route - load view");

			// Non-elected states show no storage, so the controls are filled immediately.
			onShowControls();
		}

		// Buttons
		continueButton.setOnClickListener(new UserJourneySimpleNextListener(UserJourneySimpleActivity.this, b));
		changeAccountButton.setOnClickListener(new UserJourneySimpleSyncListener(UserJourneySimpleActivity.this));
		disconnectButton.setOnClickListener(new UserJourneySimpleCancelListener(UserJourneySimpleActivity.this));

		// Force portrait
		if (DeviceInfo.isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Only the premium purchase sends the subscribe-confirmation event.
		if (occOption == PurchaseType.PremiumOption) {
			TrackingManager.getInstance().trackSubscribeConfirm(false, this);
		}
	}

	/**
	 * Swaps the progress bar for the content, fills the user block, title and description, then
	 * sets the buttons per state. The listed ELECTED states and INTERNET_STOCKAGE_NOT_ELIGIBLE
	 * keep the continue button with its standard text. The ELIGIBLE, NOT_ELIGIBLE, INELIGIBLE,
	 * FAIL_RULES and ERROR states hide it and show validationLayout. END_SUBSCRIBE hides the
	 * storage text and changes the action bar title and the button text. A state matched by no
	 * branch leaves the buttons as the layout defines them.
	 */
	private void onShowControls() {

		LOGGER.trace("updateView", "userStatus : " + this.journey);

		hideProgress();

		PreferencesManager preferences = PreferencesManager.getInstance();
		// The stored login, or "?" when none is stored, fills the placeholder of the state's
		// description.
		String login = preferences.getString(PreferenceKey.UserLogin, "?");

		updateUserInfoView();

		// A hub-folder account gets one fixed description, whatever its state.
		if (UserJourneyManager.getInstance().hasHubFolder()) {
			// Use different description for cloud+
			this.descView.setText(getString(R.string.userJourneyGPCloudPlus));
		} else {
			this.descView.setText(getString(journey.getDescriptionRes(), CloudUtils.formatNumber(login)));
		}

		this.titleView.setText(getString(journey.getAccessRes()));

		if (journey == EligibilityState.INTERNET_STOCKAGE_NOT_ELIGIBLE) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.INTERNET_ELECTED) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.INTERNET_ELIGIBLE) {

			// Eligible users go on through validationLayout instead of the continue button.
			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.INTERNET_MOBILE_ELECTED_IMPLICITE) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.INTERNET_MOBILE_ELECTED_EXPLICITE) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.INTERNET_MOBILE_ELIGIBLE_IMPLICITE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.MOBILE_ELECTED_IMPLICITE) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.MOBILE_ELECTED_EXPLICITE) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.ENTERPRISE_ELECTED) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.PRO_MOBILE_ELECTED) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.PRO_WEB_ELECTED) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.PRO_INTERNET_MOBILE_ELECTED) {

			continueButton.setText(getString(R.string.continueButton));

		}

		else if (journey == EligibilityState.MOBILE_ELIGIBLE_EXPLICITE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.INTERNET_MOBILE_ELIGIBLE_EXPLICITE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.MOBILE_ELIGIBLE_WIFI) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.INTERNET_MOBILE_ELIGIBLE_WIFI) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.NOT_ELIGIBLE || journey == EligibilityState.FAIL_RULES || journey == EligibilityState.ERROR) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.NOT_ELIGIBLE_NSRU) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.NOT_ELIGIBLE_I_MAIL_ONLY) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.MOBILE_NOT_ELIGIBLE || journey == EligibilityState.INTERNET_MOBILE_NOT_ELIGIBLE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.INTERNET_NOT_ELIGIBLE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.ENTERPRISE_INELIGIBLE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		else if (journey == EligibilityState.ENTERPRISE_STOCKAGE_INELIGIBLE) {

			continueButton.setVisibility(View.GONE);
			validationLayout.setVisibility(View.VISIBLE);

		}

		// Just subscribed
		else if (journey == EligibilityState.END_SUBSCRIBE) {

			// No storage view
			findViewById(R.id.storage_desc).setVisibility(View.GONE);

			// Overide title
			getSupportActionBar().setTitle(getString(R.string.userJourneyEligibleEndTitle));

			// Replace button text
			continueButton.setText(getString(R.string.userJourneyEligibleEndButton));
		}

	}

	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {
		// Nothing to do
	}

	@Override
	protected void configureActionBarDefault() {
		setDefaultTitle();
	}

	/**
	 * Shows the display name and the login after turning a leading 33 into 0 in both, so
	 * "33612345678" becomes "0612345678". Both lines appear only when the name, ignoring spaces
	 * and case, differs from the login. A name equal to the login is shown alone, and with no name
	 * the login takes the name line.
	 */
	private void updateUserInfoView() {
		PreferencesManager preferences = PreferencesManager.getInstance();
		String login = preferences.getString(PreferenceKey.UserLogin, "?");
		String userDisplayName = SessionManager.getInstance().getDisplayName();

		welcomeLayout.setVisibility(View.VISIBLE);
		descView.setVisibility(View.VISIBLE);

		if (login.startsWith("33")) {
			login = login.replaceFirst("33", "0");
		}

		if (userDisplayName != null && userDisplayName.startsWith("33")) {
			userDisplayName = userDisplayName.replaceFirst("33", "0");
		}

		// Example: the display name "33 6 12 34 56 78" becomes "0 6 12 34 56 78". Without spaces
		// it equals the login "0612345678", so this branch is skipped and only the name is shown.
		if (userDisplayName != null && !userDisplayName.isEmpty() && !userDisplayName.replace(" ", "").equalsIgnoreCase(login)) {
			// if differnent of the user, displays name, then login
			LOGGER.trace("updateView", "userDisplayName:" + userDisplayName + " login:" + login);

			nameView.setText(userDisplayName);
			nameView.setVisibility(View.VISIBLE);

			loginView.setText(login);
			loginView.setVisibility(View.VISIBLE);

		} else if (userDisplayName != null && !userDisplayName.isEmpty()) {

			// if user name is same as displayname : display only user name
			LOGGER.trace("updateView", "userDisplayName:" + userDisplayName);

			nameView.setVisibility(View.VISIBLE);
			nameView.setText(userDisplayName);
			loginView.setVisibility(View.GONE);

		} else {

			// no display name, display login in this case

			LOGGER.trace("updateView", "user:" + login);

			nameView.setVisibility(View.VISIBLE);
			nameView.setText(login);
			loginView.setVisibility(View.GONE);

		}

	}

	/**
	 * After a storage or premium purchase the dashboard is opened with a downward push. Otherwise,
	 * if the journey came from authentication, the session is ended with UserJourneyCancelled. In
	 * every case this screen finishes before returning.
	 */
	@Override
	public boolean canGoBack() {

		Intent intent = new Intent(this, DashboardActivity.class);

		if (journey == EligibilityState.END_SUBSCRIBE //
				&& (occOption == PurchaseType.MoreStorageOption || occOption == PurchaseType.PremiumOption)) {

			// From OCC activity => go to dashboard
			startActivity(intent);
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		} else if (journeySource == LoginOrigin.fromAuthentification) {
			// If coming from auth activity and canceled => end session
			SessionManager.getInstance().logout(RedirectError.UserJourneyCancelled);
		}

		UserJourneySimpleActivity.this.finish();
		return false;
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);

		// A fresh start passes no bundle, so nothing is restored and the fields keep their
		// defaults.
		if (savedInstanceState == null) {
			return;
		}
		// Missing keys fall back to -1, so onCreate treats the quota as unknown and loads it.
		maxSpace = savedInstanceState.getLong("max_space", INVALID_STORAGE);
		usedSpace = savedInstanceState.getLong("space_used", INVALID_STORAGE);

		if (savedInstanceState.containsKey("USER_STATUS")) {
			try {
				// A stored name that matches no state is logged, and journey keeps its current
				// value.
				journey = EligibilityState.valueOf(savedInstanceState.getString("USER_STATUS"));
			} catch (Exception exception) {
				LOGGER.error("", "", exception);
			}
		}
		if (savedInstanceState.containsKey("OCC_OPTION")) {
			try {
				occOption = (PurchaseType) savedInstanceState.getSerializable("OCC_OPTION");
			} catch (Exception exception) {
				LOGGER.error("", "", exception);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// journey is saved by name and read back with valueOf, so it must be non-null here.
		outState.putString("USER_STATUS", journey.name());
		outState.putSerializable("OCC_OPTION", occOption);
		outState.putLong("max_space", maxSpace);
		outState.putLong("space_used", usedSpace);
	}

	/**
	 * Sends one tracking event for the state. The listed elected states report elected, plus a hub
	 * event when the account has a hub folder. The listed not-eligible states report restricted.
	 * Any other state, such as an eligible one, END_SUBSCRIBE or ERROR, sends nothing.
	 */
	public void applyUserStatus(EligibilityState userStatus) {

		switch (userStatus) {

		case ENTERPRISE_ELECTED:
		case INTERNET_ELECTED:
		case INTERNET_MOBILE_ELECTED_IMPLICITE:
		case INTERNET_MOBILE_ELECTED_EXPLICITE:
		case MOBILE_ELECTED_EXPLICITE:
		case MOBILE_ELECTED_IMPLICITE:
		case PRO_MOBILE_ELECTED:
		case PRO_WEB_ELECTED:
		case PRO_INTERNET_MOBILE_ELECTED:
			TrackingManager.getInstance().trackEligibleElected(this);
			if (UserJourneyManager.getInstance().hasHubFolder())
				TrackingManager.getInstance().trackElectedHub(this);
			break;

		case NOT_ELIGIBLE:
		case NOT_ELIGIBLE_NSRU:
		case NOT_ELIGIBLE_I_MAIL_ONLY:
		case MOBILE_NOT_ELIGIBLE:
		case INTERNET_MOBILE_NOT_ELIGIBLE:
		case INTERNET_NOT_ELIGIBLE:
		case INTERNET_STOCKAGE_NOT_ELIGIBLE:
		case ENTERPRISE_INELIGIBLE:
		case ENTERPRISE_STOCKAGE_INELIGIBLE:
			TrackingManager.getInstance().trackRestricted(this);
			break;
		}
	}

	// ///////////////////
	// Asynctask //
	// ///////////////////

	/**
	 * Task to retrieve user informations from server
	 */
	private class UserInfoLoadTask extends ActivityTask<Void, Void, Boolean> {

		public UserInfoLoadTask(Activity activity) {
			super(activity);
		}

		@Override
		public boolean isCancellable() {
			return true;
		}

		@Override
		protected void onPreExecute() {
			// The progress bar hides the content until handleResult calls onShowControls, which
			// calls hideProgress.
			showProgress();
			super.onPreExecute();
		}

		/**
		 * Fetches the quota and email, clamps the quota, and stores the values in the fields and
		 * the preferences. Returns false when offline or when the request throws
		 * MediationBaseException.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Parameters check
			if (UserJourneySimpleActivity.this == null || !NetworkHelper.isNetworkAvailable()) {
				// Without a network the fields keep their earlier values, so restored quota
				// figures still reach the storage view.
				return false;
			}

			// Valid parameters, execute infos request
			try {
				GetUserInformationRequest request = new GetUserInformationRequest();
				UserInformationsDto infos = (UserInformationsDto) request.execute();

				// Both fields are overwritten here and read later by handleResult and
				// onSaveInstanceState.
				maxSpace = infos.getMaxSpace();
				usedSpace = infos.getUsedSpace();

				// Threshold in percent, read from resources and compared with the integer
				// percentage below.
				final long warningStoragePercent = getResources().getInteger(R.integer.warningQuotaPopupThreshold);
				final AccountInfo.EligibilityStatus eligibilityStatus = UserJourneyManager.getInstance().getExtraStorageState();

				boolean moreStorage = false;
				// Example with a quota of 10: used 12 is clamped to 10 and flags more storage,
				// while used 9 gives 9*100/10 = 90, flagged only when the threshold is below 90.
				// Testing usedSpace >= maxSpace first also keeps a zero maxSpace out of the
				// division whenever usedSpace is not negative.
				if (usedSpace >= maxSpace) {

					// Make sure that used space do not exceed max space
					usedSpace = maxSpace;

					// If used space is bigger than available, then it's obviously above the warning threshold
					moreStorage = true;
				} else if (usedSpace * 100 / maxSpace > warningStoragePercent) {
					moreStorage = true;
				}

				// Push preferences
				PreferencesManager.PreferencesEditor editor = userInfoManager.edit();
				editor.putLong(PreferenceKey.AccountSpaceMax, maxSpace);
				editor.putLong(PreferenceKey.AccountSpaceUsed, usedSpace);
				editor.putString(PreferenceKey.UserEmail, infos.getEmail());
				// The more-storage flag is true only when the quota is near full, extra storage is
				// ELIGIBLE and the user is not restricted. Any other case writes false, which
				// clears an earlier true.
				if (moreStorage && eligibilityStatus == AccountInfo.EligibilityStatus.ELIGIBLE && !UserJourneyManager.getInstance().isUserRestricted()) {
					editor.putBoolean(PreferenceKey.isMoreStorage, true);
				} else {
					editor.putBoolean(PreferenceKey.isMoreStorage, false);
				}
				editor.commit();

			} catch (MediationBaseException e) {
				LOGGER.error("", "", e);
				return false;
			}

			// Done
			return true;
		}

		@Override
		protected void handleResult(Boolean success) {

			// Only a null result or an unset quota value skips the storage view. A false result with both
			// values already set still shows them.
			if (success == null || maxSpace == INVALID_STORAGE || usedSpace == INVALID_STORAGE) {
				LOGGER.error("AsyncUpdateUserInfo.internalOnPostExecute", "Bad information received - hide storage view");
				storageDescView.setVisibility(View.GONE);

			} else {
				loadStorageView();
			}
			// The controls are filled whatever the result, so the progress bar is replaced in both
			// branches.
			onShowControls();
		}
	}

	// //////////////////
	// Layout //
	// //////////////////

	/**
	 * Show progress view and hide content layout
	 */
	private void showProgress() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.container_layout).setVisibility(View.GONE);
	}

	/**
	 * Hide progress view and load content layout
	 */
	private void hideProgress() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.container_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Load storage informations in view
	 */
	private void loadStorageView() {
		// If cloud+, hide view and quit
		if (UserJourneyManager.getInstance().hasHubFolder()) {
			LOGGER.debug("loadStorageView", "Cloud+ account, hide storage view");

			this.storageDescView.setVisibility(View.GONE);
			return;
		}

		// Convert maxSpace and usedSpace to gigabytes
		float usedSpaceOnGo = usedSpace / (1024f * 1024f * 1024f);
		// Used space keeps its fraction, while the total is truncated by integer division. A
		// maxSpace of 5,500,000,000 bytes gives 5, and anything under 1 GiB gives 0, which selects
		// the empty-storage message.
		long totalSpaceOnGo = maxSpace / (1024 * 1024 * 1024);

		this.storageDescView.setVisibility(View.VISIBLE);

		// If data are empty or invalid, display empty storage message
		if (usedSpaceOnGo <= 0 || totalSpaceOnGo <= 0) {
			// Also reached when nothing is used yet, since exactly 0 used counts as empty.
			LOGGER.debug("AsyncUpdateUserInfo.internalOnPostExecute", "Update space, empty space");

			this.storageDescView.setText(Html.fromHtml(getString(R.string.userJourneyEmptyStorage, totalSpaceOnGo)));
		}

		// Else, display the storage
		else {

			// Rounds up to hundredths. 1,234,567,890 bytes is 1.1498 GiB, which becomes 114.98,
			// ceils to 115 and shows as "1.15". A decimal comma from the locale is then replaced
			// with a point.
			double usedSpaceOnGoCeil = Math.ceil(usedSpaceOnGo * 100.0) / 100.0;
			String roundedUsedSpace = new DecimalFormat("0.00").format(usedSpaceOnGoCeil).replace(',', '.');
			LOGGER.debug("AsyncUpdateUserInfo.internalOnPostExecute", "Update space, " + roundedUsedSpace + " / " + totalSpaceOnGo);

			this.storageDescView.setText(Html.fromHtml(getString(R.string.userJourneyUsedStorage, roundedUsedSpace, totalSpaceOnGo)));
		}
	}
}
