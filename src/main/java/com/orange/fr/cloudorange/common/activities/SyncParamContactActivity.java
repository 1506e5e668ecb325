/*
 * Settings screen for contact synchronisation that lists each contact source as a checkbox row and
 * can import SIM contacts. loadPreferences asks ContactSyncManager which sources exist (phone,
 * Orange, third-party accounts) and derives the checked state from what is already synced.
 * refreshSourceViews and getSourceView turn those fields into rows, where a position maps to a
 * source, and row listeners feed updateSourceSync. prepareSave writes the choices back to the
 * manager. ImportContactTask runs the SIM import in the background with a progress dialog fed by a
 * sync listener.
 */
package com.orange.fr.cloudorange.common.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.ImportProgressDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SyncParamContactActivity extends SyncParamPimActivity implements SyncParamActivity.SynchroListener {

	/**
	 * Logger
	 */
	private final static AppLogger LOG = AppLogger.forClass(SyncParamContactActivity.class);

	/**
	 * Button import from SIM
	 */
	private Button importContactButton;

	/**
	 * Flag to enable or disable source checkbox listener
	 */
	private boolean checkListenerEnabled = true;

	/**
	 * Is there a card DAV profile ?
	 */
	boolean cardavError=false;

	/**
	 * Is phone synchronized ?
	 */
	private boolean phoneChecked = false;

	/**
	 * Is OWO synchronized ?
	 */
	private boolean orangeChecked = false;

	/**
	 * Third parties accounts selected to sync
	 */
	private List<Account> selectedAccounts;

	/**
	 * Phone synchronized ?
	 */
	private boolean phoneSynced = false;

	/**
	 * OWO synchronized ?
	 */
	private boolean orangeSynced = false;

	/**
	 * List of local accounts
	 */
	private List<Account> localAccounts;

	/**
	 * List of remote accounts
	 */
	private ArrayList<Account> remoteAccounts;

	/**
	 * True when the manager reports a phone contact source; when set, it takes row 0.
	 */
	private boolean hasNativeSource = false;

	/**
	 * True when the manager reports an Orange contact source; it takes row 0, or row 1 when the
	 * phone source is also present.
	 */
	private boolean hasOrangeSource = false;

	/**
	 * Buffer to store error message on load
	 */
	StringBuffer informationBuffer;

	/**
	 * Is at least on account exists on remote sync and not on device (means
	 * account has been removed) ?
	 */
	boolean missingSource;

	/**
	 * Info button
	 */
	private ImageButton infoButton;

	/**
	 * Container shown at creation with the fixed contact information message.
	 */
	private View additionalInfoLayout;

	private TextView additionalInfoText;

	/**
	 * Row views currently attached to contactSourceLayout, in display order; index i is bound to
	 * source position i.
	 */
	private List<View> sourceViews;

	@Override
	protected SyncController createSyncManager() {
		// The ContactSyncManager casts on getSyncManager() throughout this class rely on this
		// returning that type.
		return getContactSyncManager();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request code 2 must match the check in onRequestPermissionsResult, which leaves the
		// screen if the user refuses.
		if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.contactsPermissions)) {
			PermissionUtils.requestPermissions(this, PermissionUtils.contactsPermissions, 2);
		}
		// Registers this activity as the SynchroListener, so toggling automatic sync reaches
		// onSynchroChanged.
		this.setListener(this);

		// Init import contact button
		importContactButton = (Button) this.findViewById(R.id.btnImportContactId);
		importContactButton.setText(R.string.importSimContact);
		importContactButton.setOnClickListener(new SyncParamContactImportClickListener(this));

		// Runs before anything is loaded: both source flags are false and localAccounts is null,
		// so getSourceCount is 0 and no rows are built yet.
		refreshSourceViews();

		// Init info button
		infoButton = (ImageButton) this.findViewById(R.id.buttonInformationsId);
		infoButton.setOnClickListener(new SyncParamContactInfoClickListener(this));

		initAdditionalInformations();
	}

	@Override
	protected void onLoaded() {
		// The buffer is filled by loadPreferences with missing-account or CardDAV messages; the
		// info button only appears when there is something to show.
		if (informationBuffer != null && informationBuffer.length() > 0) {
			infoButton.setVisibility(View.VISIBLE);
		}
		else {
			infoButton.setVisibility(View.GONE);
		}

		refreshSourceViews();

		PreferencesManager preferences = PreferencesManager.getInstance();
		boolean importDone = preferences.getBoolean(PreferenceKey.ImportContactAlreadyDone, false);
		// The import button needs both SIM contacts to import and no earlier import;
		// importContacts sets the flag even after a failed import, so the button never returns.
		if (((ContactSyncManager) getSyncManager()).getSimContactsCount() > 0 && !importDone) {
			importContactButton.setVisibility(View.VISIBLE);
		}
		else {
			importContactButton.setVisibility(View.GONE);
		}

		// Synchro is switched on when there is a cardav error
		if (cardavError) {
			// With another contact profile detected, automatic sync is forced on; onSynchroChanged
			// likewise refuses to turn it off in that case.
			setSynchroEnabled(true);
		}
	}

	protected ContactSyncManager getContactSyncManager() {
		return ContactSyncManager.getInstance();
	}

	private String getSourceType(int position) {
		// Fixed sources come first: phone, then Orange. Example: with both present, position 0 is
		// the phone and position 1 is Orange; with only Orange, position 0 is Orange.
		if (position == 0) {
			if (hasNativeSource) {
				return "NATIVE_SOURCE_SYNC_OCC";
			}
			else if (hasOrangeSource) {
				return "ORANGE_SOURCE_SYNC_OCC";
			}
		}
		else if (position == 1) {
			if (hasNativeSource && hasOrangeSource) {
				return "ORANGE_SOURCE_SYNC_OCC";
			}
		}

		// Any other position is a third-party account, offset by the number of fixed rows.
		// Example: phone, Orange and 3 local accounts give a count of 5 and an offset of 2, so
		// position 3 maps to localAccounts index 1.
		int accountPosition = position - (getSourceCount() - localAccounts.size());
		return localAccounts.get(accountPosition).type;
	}

	private int getSourceCount() {
		// Row count equals the local third-party accounts plus one row for each available fixed
		// source; a null account list counts as zero.
		int count = 0;

		if (localAccounts != null) {
			count = localAccounts.size();
		}
		if (hasNativeSource) {
			if (hasOrangeSource) {
				count += 2;
			}
			else {
				count++;
			}
		}
		else {
			if (hasOrangeSource) {
				count++;
			}
		}

		return count;
	}

	@Override
	protected void loadFromSdk() {
		loadPreferences(true);
	}

	protected void loadPreferences(boolean reload) {
		// Re-read on every call, including reload false, so the CardDAV state is always current.
		cardavError = ((ContactSyncManager) getSyncManager()).isOtherProfileDetected();
		// Only a reload queries the manager for sources and accounts; reload false reuses the
		// cached lists and synced flags and recomputes just the checked state, which
		// onSynchroChanged uses to restore the saved selection.
		if (reload) {
			hasNativeSource = ((ContactSyncManager) getSyncManager()).isPhoneSourceAvailable();
			hasOrangeSource = ((ContactSyncManager) getSyncManager()).isOrangeSourceAvailable();

			localAccounts = new LinkedList<Account>();

			if (hasNativeSource) {
				phoneSynced = ((ContactSyncManager) getSyncManager()).canSyncThirdParty();
				LOG.info("loadSpecificPref", "Is phone account marked as synced = " + phoneSynced);
			}

			if (hasOrangeSource) {
				// A detected other profile marks Orange as synced whatever canSyncOrange returns.
				orangeSynced = cardavError || ((ContactSyncManager) getSyncManager()).canSyncOrange();
				LOG.info("loadSpecificPref", "Is orange account marked as synced = " + orangeSynced);
			}

			List<Account> list = ((ContactSyncManager) getSyncManager()).getLocalThirdPartyAccounts();
			if (list != null) {
				for (Account localThirdAccount : list) {
					LOG.debug("loadSpecificPref", "Local Third Account Founded => " + localThirdAccount);
				}
				// A fresh LinkedList is built on each reload, so accounts from an earlier load
				// never accumulate.
				localAccounts.addAll(((ContactSyncManager) getSyncManager()).getLocalThirdPartyAccounts());
			}
			else {
				LOG.error("loadSpecificPref", "Local Third Account is null !");
			}

			remoteAccounts = ((ContactSyncManager) getSyncManager()).getThirdPartyAccounts();
		}

		// Is OWO source checked
		// -> Always check the OWO source, if any cardav error
		orangeChecked = cardavError || orangeSynced;
		// Is phone source checked
		phoneChecked = this.phoneSynced;

		// The selection starts as the local accounts that also appear in the remote list, so a
		// remote account absent from the device is never selected.
		selectedAccounts = new LinkedList<Account>();
		for (Account account : localAccounts) {
			if (remoteAccounts != null && remoteAccounts.contains(account)) {
				LOG.info("loadSpecificPref", "Account '" + account + "' is marked as synced");
				selectedAccounts.add(account);
			}
			else {
				LOG.info("loadSpecificPref", "Account '" + account + "' is not marked as synced");
			}
		}

		// Check if one account, synced on remote sync, no longer exists on
		// device
		informationBuffer = new StringBuffer();
		// Reset on each call so that a missing account from an earlier load does not linger.
		missingSource = false;
		if (null != remoteAccounts) {
			LOG.trace("loadSpecificPref", "Check if remote accounts exists on device");
			for (Account remoteAccount : remoteAccounts) {
				// Any remote account not found on the device sets missingSource, which adds a
				// message that makes onLoaded show the info button.
				if (!localAccounts.contains(remoteAccount)) {
					LOG.info("loadSpecificPref", "Account '" + remoteAccount + "' present on remote sync, not on device");
					missingSource = true;
				}
				else {
					LOG.debug("loadSpecificPref", "Account '" + remoteAccount + "' exists on device");
				}
			}
		}
		if (missingSource) {
			informationBuffer.append(this.getResources().getString(R.string.contactInformationsMissingSource));
		}
		if (cardavError) {
			informationBuffer.append(this.getResources().getString(R.string.contactInformationsErrorCardavError));
		}
	}

	@Override
	protected String getActionBarTitle() {
		return this.getString(R.string.synchroParamMesContactsTitle);
	}

	@Override
	protected void prepareSave() {
		// Save sources choices
		// -> third party selected sources
		ArrayList<Account> accounts = new ArrayList<Account>();
		// Copied into a new ArrayList, the type setThirdPartyAccounts is given here, rather than
		// handing over the selection list itself.
		for (Account account : selectedAccounts) {
			LOG.debug("saveSpecificPref", "Save account '" + account + "'");
			accounts.add(account);
		}
		((ContactSyncManager) getSyncManager()).setThirdPartyAccounts(accounts);
		// -> phone
		if (hasNativeSource) {
			// The phone and Orange choices are written only when that source exists, so an absent
			// source keeps its stored setting.
			LOG.debug("saveSpecificPref", "Save phone source");
			((ContactSyncManager) getSyncManager()).initSyncSdk(phoneChecked);
		}
		// -> owo
		if (hasOrangeSource) {
			LOG.debug("saveSpecificPref", "Save orange source");
			((ContactSyncManager) getSyncManager()).setOrangeSync(orangeChecked);
		}
	}

	@Override
	protected SyncScope getSyncType() {
		return SyncScope.Contact;
	}

	@Override
	public void onSynchroChanged(boolean activated) {
		LOG.trace("fireSynchroAutoChanged", "Toggle synchro changed");
		// Check if there is contact source selected
		if (!activated) {
			// Display message concerning cardav
			if (((ContactSyncManager) getSyncManager()).isOrangeSourceAvailable()) {
				// Display error if there is a cardav error
				if (((ContactSyncManager) getSyncManager()).isOtherProfileDetected()) {
					PopupManager.getInstance().showPopupOnUiThread(this, this, PopupManager.PopupType.GENERIC, true, true, false, this.getResources().getString(R.string.contactErrorCardavMessage),
							this.getResources().getString(R.string.contactErrorCardavTitle), this.getResources().getString(R.string.contactErrorCardavOk), null);
					setSynchroEnabled(true);
				}
			}
		}
		else {
			// Turning sync on with nothing selected restores the selection from the saved synced
			// state without querying the manager again, then rebinds the rows.
			if (selectedAccounts != null && selectedAccounts.size() == 0 && phoneChecked == false && orangeChecked == false) {
				// reset accounts selection from the saved state
				loadPreferences(false);
				refreshSourceViews();
			}
		}
	}

	@Override
	protected void resetDefaults() {
		// informationsLayout and issueFromView are inherited views; this only shows them and sets
		// the contact-specific text.
		informationsLayout.setVisibility(View.VISIBLE);
		issueFromView.setText(this.getResources().getString(R.string.contactIssueFrom));
		issueFromView.setVisibility(View.VISIBLE);
	}

	@Override
	protected String getWebInfoText() {
		return this.getResources().getString(R.string.contactInfoLabel);
	}

	@Override
	protected void onLoadFailed() {
		// A failed load falls back to the same full reload as loadFromSdk.
		loadFromSdk();
	}

	private int getSelectedCount() {
		// Counts the selected third-party accounts plus one each for Orange and the phone.
		// Example: 2 accounts with both fixed sources checked give 4.
		int selectedCount = selectedAccounts.size();
		// Owo source checked
		if (orangeChecked) {
			selectedCount++;
		}
		// Phone source checked
		if (phoneChecked) {
			selectedCount++;
		}
		return selectedCount;
	}

	@Override
	public boolean canGoBack() {
		// The source count is tracked each time the user tries to leave, before the superclass
		// decides whether that is allowed.
		TrackingManager.getInstance().trackContactSourceIndex(getSelectedCount());
		return super.canGoBack();
	}

	@Override
	public void onDialogButton(DialogHolder holder, PopupManager.PopupType type, PopupManager.ButtonType buttonType) {
		// Track error popup button click
		if (type == PopupManager.PopupType.GENERIC) {
			TrackingManager.getInstance().trackSimErrorClick();
		}
		super.onDialogButton(holder, type, buttonType);
	}

	private void initAdditionalInformations() {
		additionalInfoLayout = this.findViewById(R.id.layoutAdditionalInformations);
		additionalInfoText = (TextView) this.findViewById(R.id.txtAdditionalInformations1);

		additionalInfoLayout.setVisibility(View.VISIBLE);

		additionalInfoText.setVisibility(View.VISIBLE);
		additionalInfoText.setText(this.getResources().getString(R.string.contactInformationsMessage));
	}

	private void refreshSourceViews() {
		// Created lazily so the row list survives repeated refreshes and existing views are
		// reused.
		if (sourceViews == null) {
			sourceViews = new ArrayList<View>();
		}

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contactSourceLayout);
		if (linearLayout != null) {
			// Surplus rows are removed from the front, then missing rows are inflated and
			// appended, so the list ends up holding exactly getSourceCount() views before binding.
			int diff = sourceViews.size() - getSourceCount();
			while (diff > 0) {
				linearLayout.removeView(sourceViews.get(0));
				sourceViews.remove(0);
				diff--;
			}
			diff = getSourceCount() - sourceViews.size();
			while (diff > 0) {
				View view = LayoutInflater.from(this).inflate(R.layout.view_contact_source, null);
				linearLayout.addView(view);
				sourceViews.add(view);
				diff--;
			}
		}

		// Each kept view is rebound, since a reused view can now stand for a different source than
		// before.
		for (int i = 0; i < getSourceCount(); i++) {
			View view = sourceViews.get(i);
			getSourceView(i, view);
		}
	}

	public View getSourceView(final int position, View convertView) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(R.layout.view_contact_source, null);
		}
		else {
			// Old listeners are detached first so that setChecked during rebinding cannot fire a
			// listener bound to this view's previous source.
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkSourceId);
			// Remove previous checkbox checked change listener
			checkbox.setOnCheckedChangeListener(null);
			// Remove previous account item on click listener
			convertView.setOnClickListener(null);
		}

		if (convertView != null) {
			CheckBox check = (CheckBox) convertView.findViewById(R.id.checkSourceId);
			check.setEnabled(true);
			convertView.setEnabled(true);

			String sourceType = getSourceType(position);
			ImageView accountPicto = (ImageView) convertView.findViewById(R.id.sourcePictoId);
			String accountName = null;
			Drawable accountIcon = null;
			Account account = null;
			boolean isChecked = false;
			boolean manuallyManaged = true;
			int accountPosition = -1;

			// The phone row is always shown checked and disabled, whatever phoneChecked holds.
			if ("NATIVE_SOURCE_SYNC_OCC".equals(sourceType)) {
				accountName = this.getResources().getString(R.string.contactNativeSourceLabel);
				LOG.debug("getView", "Phone account is checked = " + phoneChecked);
				isChecked = true;
				manuallyManaged = false;
				// Source item cannot be changed by the user
				convertView.setEnabled(manuallyManaged);
				check.setEnabled(manuallyManaged);
			}
			else {
				if ("ORANGE_SOURCE_SYNC_OCC".equals(sourceType)) {
					//ORANGE
					accountIcon = findIconForType("com.orange.sync.fr");
					final String userLogin = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "");
					accountName = String.format(this.getResources().getString(R.string.contactOrangeSourceLabel), userLogin);
					LOG.debug("getView", "Orange account is checked = " + orangeChecked);
					// The Orange row is disabled and shown checked when Orange is selected or
					// another profile is detected.
					isChecked = cardavError || orangeChecked;
					manuallyManaged = false;
					// Source item cannot be changed by the user
					convertView.setEnabled(manuallyManaged);
					check.setEnabled(manuallyManaged);
				}
				else {
					//AUTRES
					accountPosition = position - (getSourceCount() - localAccounts.size());
					account = localAccounts.get(accountPosition);
					accountIcon = getAccountIcon(account);
					accountName = account.name;
					if (selectedAccounts.contains(account)) {
						LOG.debug("getView", "Account " + account + " is checked");
						isChecked = true;
					}
					else {
						LOG.debug("getView", "Account " + account + " is not checked");
						isChecked = false;
					}
				}
			}

			if (accountIcon != null) {
				accountPicto.setImageDrawable(accountIcon);
				accountPicto.setVisibility(View.VISIBLE);
			}
			else {
				accountPicto.setVisibility(View.INVISIBLE);
			}

			TextView text = (TextView) convertView.findViewById(R.id.textSourceId);
			text.setText(accountName);

			// Cleared while the box is set, so the auto-disable rule in ContactSourceCheckListener
			// is suppressed during programmatic changes.
			checkListenerEnabled = false;
			check.setChecked(isChecked);

			// Only third-party account rows get listeners; the phone and Orange rows stay
			// read-only.
			if (manuallyManaged) {
				// Add listener
				check.setOnCheckedChangeListener(new ContactSourceCheckListener(sourceType, account, accountPosition));
				convertView.setOnClickListener(new ContactSourceClickListener(check, sourceType, account));
			}
			checkListenerEnabled = true;
		}

		return convertView;
	}

	private Drawable getAccountIcon(Account account) {
		Drawable accountIcon = null;
		// Uses the first authenticator whose type matches the account type and loads its icon from
		// that package; returns null when none matches, and the row then hides its picture.
		for (AuthenticatorDescription accountDesc : AccountManager.get(MyCo.getAppContext()).getAuthenticatorTypes()) {
			if (accountDesc.type.equals(account.type)) {
				accountIcon = MyCo.getAppContext().getPackageManager().getDrawable(accountDesc.packageName, accountDesc.iconId, null);
				break;
			}
		}
		return accountIcon;
	}

	private Drawable findIconForType(String type) {
		Drawable accountIcon = null;
		for (AuthenticatorDescription accountDesc : AccountManager.get(MyCo.getAppContext()).getAuthenticatorTypes()) {
			LOG.info("getIconForAccount", "==> " + accountDesc.type);
			// Same lookup as getAccountIcon but by a type string, used for the Orange row.
			if (accountDesc.type.equals(type)) {
				accountIcon = MyCo.getAppContext().getPackageManager().getDrawable(accountDesc.packageName, accountDesc.iconId, null);
				break;
			}
		}
		return accountIcon;
	}

	private void updateSourceSync(boolean check, String sourceType, Account account) {
		if (check) {
			if ("NATIVE_SOURCE_SYNC_OCC".equals(sourceType)) {
				LOG.debug("updateSourceSync", "Check phone contact source");
				phoneChecked = true;
			}
			else if ("ORANGE_SOURCE_SYNC_OCC".equals(sourceType)) {
				LOG.debug("updateSourceSync", "Check orange contact source");
				orangeChecked = true;
			}
			else {
				// The contains check keeps an account from being added twice when a row is checked
				// again.
				if (!selectedAccounts.contains(account)) {
					LOG.debug("updateSourceSync", "Check contact source '" + account + "'");
					selectedAccounts.add(account);
				}
			}
		}
		else {
			if ("NATIVE_SOURCE_SYNC_OCC".equals(sourceType)) {
				LOG.debug("updateSourceSync", "Uncheck phone contact source");
				phoneChecked = false;
			}
			else if ("ORANGE_SOURCE_SYNC_OCC".equals(sourceType)) {
				LOG.debug("updateSourceSync", "Uncheck orange contact source");
				orangeChecked = false;
			}
			else {
				LOG.debug("updateSourceSync", "Uncheck contact source '" + account + "'");
				// Removal is by equality, so unchecking an account that is not selected changes
				// nothing.
				selectedAccounts.remove(account);
			}
		}
	}

	/**
	 * Listener bound to one account row; it holds the row's source type, account and account index
	 * from getSourceView.
	 */
	private class ContactSourceCheckListener implements CompoundButton.OnCheckedChangeListener {
		private String sourceType;

		private Account account;

		private int index;

		private ContactSourceCheckListener(String sourceType, Account account, int position) {
			this.sourceType = sourceType;
			this.account = account;
			this.index = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			LOG.debug("onCheckedChanged", "Check change to '" + isChecked + "' for contact source '" + sourceType + "'");

			// Track contact source checkbox
			TrackingManager.getInstance().trackContactSource(isChecked, sourceType, index + 1);

			updateSourceSync(isChecked, sourceType, account);
			// When the last source is unchecked by the user and auto sync is on, sync is switched
			// off, since nothing would be left to sync.
			if (checkListenerEnabled && selectedAccounts.size() == 0 && phoneChecked == false && orangeChecked == false && isSynchroEnabled()) {
				LOG.debug("onCheckedChanged", "Any contact source selected, desactivate automatic synchronisation");
				setSynchroEnabled(false);
			}
		}
	}

	/**
	 * Makes a tap anywhere on the row toggle its checkbox, which in turn fires
	 * ContactSourceCheckListener.
	 */
	private class ContactSourceClickListener implements View.OnClickListener {
		private String sourceType;

		private Account account;

		private CheckBox checkBox;

		private ContactSourceClickListener(CheckBox check, String sourceType, Account account) {
			this.account = account;
			this.checkBox = check;
			this.sourceType = sourceType;
		}

		@Override
		public void onClick(View v) {
			LOG.debug("onClick", "Click on contact source '" + sourceType + "'");
			checkBox.setChecked(!checkBox.isChecked());
		}
	}

	/**
	 * Task to import contact from SIM
	 */
	class ImportContactTask extends ActivityTask {

		/**
		 * Registered in onPreExecute and removed in onImportResult, so it exists only while an
		 * import runs.
		 */
		SyncController.SyncListener syncListener;

		ImportProgressDialog progressDialog;

		/**
		 * Constructor
		 *
		 * @param activity
		 */
		public ImportContactTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void handleResult(Object result) {
			// The result is the Boolean returned by importContacts.
			onImportResult((Boolean) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The arguments are not read; importContacts takes nothing from them.
			return importContacts((Void[]) params);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// Safe cast because publishProgress(int) always builds an Integer array.
			onImportProgress((Integer[]) values);
		}

		/** Lets the sync callback publish the count of contacts imported. */
		void publishProgress(int progress) {
			// Wraps the count in an Integer array, matching the cast in onProgressUpdate.
			publishProgress(new Integer[] { progress });
		}

		/**
		 * Used to handle result of import contact
		 *
		 * @param success
		 */
		protected void onImportResult(Boolean success) {
			// The dialog is finished and the listener removed whatever the outcome, so no further
			// progress reaches a closed dialog.
			progressDialog.finish();
			((ContactSyncManager) getSyncManager()).removeListener(syncListener);

			// Hide import button
			importContactButton.setVisibility(View.GONE);

			// Display confirm dialog
			if (!success) {
				TrackingManager.getInstance().trackSimError(SyncParamContactActivity.this);

				// On failure the dialog is also dismissed before the error popup is shown.
				progressDialog.dismiss();
				PopupManager.getInstance().showPopupOnUiThread(SyncParamContactActivity.this, SyncParamContactActivity.this, PopupManager.PopupType.GENERIC, true, false, false,
						SyncParamContactActivity.this.getResources().getString(R.string.contactImportErrorMessage), null, SyncParamContactActivity.this.getResources()
								.getString(R.string.contactImportErrorOk), null);
			}
			else {
				TrackingManager.getInstance().trackSimSuccess(SyncParamContactActivity.this);
			}
		}

		/**
		 * Used to update progression in progress dialog
		 *
		 * @param values
		 */
		protected void onImportProgress(Integer... values) {
			int progress = values[0];
			// The value is the count published through publishProgress(int); the dialog gets the
			// total in onPreExecute.
			progressDialog.updateProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Display progress dialog
			TrackingManager.getInstance().trackSimProgress(SyncParamContactActivity.this);
			// The dialog receives the SIM contact total before it is shown, so later progress
			// values can be shown against it.
			progressDialog = new ImportProgressDialog(SyncParamContactActivity.this);
			progressDialog.setContactCount(((ContactSyncManager) getSyncManager()).getSimContactsCount());
			progressDialog.show();

			// Add listener
			syncListener = new SyncParamContactTaskCallback(this);
			((ContactSyncManager) getSyncManager()).addListener(syncListener);
		}

		@Override
		public boolean isCancellable() {
			// The import cannot be cancelled once it has started.
			return false;
		}

		/**
		 * Used to perform import contact
		 *
		 * @param args
		 *            null
		 * @return boolean
		 */
		protected Boolean importContacts(Void... args) {
			boolean success;
			// Any exception from the import is logged and turned into a false result rather than
			// reaching the task.
			try {
				((ContactSyncManager) getSyncManager()).importSimContacts();
				success = true;
			}
			catch (Exception ex) {
				LOG.error("doInBackground", "", ex);
				success = false;
			}

			// Save contact done
			PreferencesManager preferences = PreferencesManager.getInstance();
			PreferencesManager.PreferencesEditor preferencesEditor = preferences.edit();
			// The flag is saved whether or not the import succeeded, so the import is offered only
			// once.
			preferencesEditor.putBoolean(PreferenceKey.ImportContactAlreadyDone, true);
			preferencesEditor.commit();

			return success;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 2 is the contacts request from onCreate; without every permission the user is told
		// and sent to the sync screen, and other codes go to the superclass.
		if (requestCode == 2) {
			if (!PermissionUtils.allGranted(grantResults)) {
				Toast.makeText(this, getResources().getString(R.string.contact_permission_needed), Toast.LENGTH_SHORT).show();
				openSyncActivity();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
