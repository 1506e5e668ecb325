/*
 * Shows the signed-in user's login and storage usage for the cloud space and, when the user has a
 * Hub folder, for the Hub with a list of per-user quotas. onCreate looks up the views once. Each
 * onResume first paints the figures cached in preferences (newInfo false), then starts
 * CloudStorageTask and, with a Hub, HubStorageTask, which fetch fresh figures, save them back to
 * preferences and repaint with newInfo true. The tasks pass their data through their own fields,
 * and the task result is always null. onResume also decides which subscription screen, if any, the
 * more-storage button opens, and a positive answer to the logout dialog ends the session.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.param.ResourceIdParams;
import com.orange.fr.cloudorange.common.api.request.GetStorageInformationRequest;
import com.orange.fr.cloudorange.common.api.request.GetHubStorageInformationRequest;
import com.orange.fr.cloudorange.common.dto.AccountInfo.EligibilityStatus;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.dto.ProgressInfo;
import com.orange.fr.cloudorange.common.dto.StorageInfo;
import com.orange.fr.cloudorange.common.dto.StorageInfo.AccountType;
import com.orange.fr.cloudorange.common.dto.StorageInfo.Quota;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

/**
 * Of the DialogListener callbacks, only onDialogButton reacts, and only to the logout dialog.
 */
public class AccountInformationActivity extends BaseActivity implements DialogListener{

    final static AppLogger LOG = AppLogger.forClass(AccountInformationActivity.class);

    private TextView identView;

    /**
     * Receives one inflated row per Hub quota; updateHubStorage only appends rows, and onResume
     * removes them.
     */
    private LinearLayout usersQuotaLayout;
    private TextView usedCloudSpaceView;
    private TextView totalCloudSpaceView;
    private TextView availableCloudSpaceView;

    private TextView usedHubSpaceView;
    private TextView totalHubSpaceView;
    private TextView availableHubSpaceView;
    private ProgressBar cloudProgressBar;
    private ProgressBar hubProgressBar;
    private TextView cloudStorageLabel;
    private TextView hubStorageLabel;

    /**
     * Wraps the per-user quota list and is visible only when the Hub info carries at least one
     * quota.
     */
    private View storageByUserBlock;
    /**
     * This view and the Hub separator are shown or hidden in onResume depending on whether the
     * user has a Hub folder.
     */
    private View cloudPlusView;
    private View hubSeparatorView;

    /**
     * Checked against null in onResume before it is configured.
     */
    private Button moreStorageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Phones are locked to portrait, while other devices keep free rotation.
		if(DeviceInfo.isSmartphone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
        setContentView(R.layout.activity_account_information);
        identView = (TextView) findViewById(R.id.ident);

        // Must come after the identView lookup, because onShowControls writes into identView.
        onShowControls();
        usersQuotaLayout = (LinearLayout)findViewById(R.id.listUsersQuota);

        usedCloudSpaceView = (TextView)findViewById(R.id.usedSpaceCloudId);
        totalCloudSpaceView = (TextView)findViewById(R.id.totalAvailableSpaceCloudId);
        availableCloudSpaceView =  (TextView)findViewById(R.id.availableSpaceCloudId);

        usedHubSpaceView = (TextView)findViewById(R.id.usedSpaceHubId);
        totalHubSpaceView = (TextView)findViewById(R.id.totalAvailableSpaceHubId);
        availableHubSpaceView =  (TextView)findViewById(R.id.availableSpaceHubId);

        storageByUserBlock = findViewById(R.id.blockStockageByUser);
        cloudPlusView = findViewById(R.id.cloudPlusViewId);
        hubSeparatorView = findViewById(R.id.separatorHubId);

        cloudProgressBar = (ProgressBar)findViewById(R.id.progressCloudInfo);
        hubProgressBar = (ProgressBar)findViewById(R.id.progressHubInfo);
        cloudStorageLabel = (TextView)findViewById(R.id.stockageCloudLibelle);
        hubStorageLabel = (TextView)findViewById(R.id.stockageHubLibelle);
        
        moreStorageButton = (Button)findViewById(R.id.moreStockage);

        Button disconnectionButton = (Button)findViewById(R.id.disconnectionButton);
        // The listener is given this activity, which also receives the logout dialog's button
        // press through onDialogButton.
        disconnectionButton.setOnClickListener(new AccountLogoutListener(AccountInformationActivity.this));
        
        configureActionBarDefault();
    }

    /**
     * Met à jour l'affichage des infos de stockage du cloud
     */
    private void updateCloudStorage(ProgressInfo cloudInfo, boolean newInfo){
        // newInfo is false when cloudInfo was read from preferences and true when it is the result
        // of the fresh request.
        if(cloudInfo != null){
            usedCloudSpaceView.setText(StorageUtils.formatFileSize(cloudInfo.getProcessed()));

            String valueTotal = StorageUtils.formatFileSize(cloudInfo.getTotal());
            // The stockageUsed resource is used as a format string, and the formatted total fills
            // its placeholder.
            String totalCloudSpace = String.format(getResources().getString(R.string.stockageUsed), valueTotal);
            totalCloudSpaceView.setText(totalCloudSpace);
            // Free space is total minus processed; for example, a total of 10000000 and a
            // processed value of 2500000 show the formatted size of 7500000 bytes.
            availableCloudSpaceView.setText(StorageUtils.formatFileSize(cloudInfo.getTotal() - cloudInfo.getProcessed()));
            cloudStorageLabel.setText(getResources().getString(R.string.loadingCloudOkStockage));
        }
        else {
            // Only a missing cached value changes the total text: if the text shown holds a format
            // placeholder, it is filled with "?". A null fresh result leaves the cached figures on
            // screen and only switches the label.
            if(!newInfo){
                String totalCloudSpace = totalCloudSpaceView.getText().toString();
                totalCloudSpace = String.format(totalCloudSpace, "?");
                totalCloudSpaceView.setText(totalCloudSpace);
            }
            cloudStorageLabel.setText(getResources().getString(R.string.loadingCloudKoStockage));
        }
    }

    /**
     * Met à jour l'affichage des infos de stockage du Hub
     */
    private void updateHubStorage(StorageInfo hubInfo, boolean newInfo){
        if(hubInfo != null){
            // Hub figures come from used and total bytes, and free space is total minus used, as
            // for the cloud.
            usedHubSpaceView.setText(StorageUtils.formatFileSize(hubInfo.getUsedBytes()));

            String totalHubSpace = String.format(getResources().getString(R.string.stockageUsed), StorageUtils.formatFileSize(hubInfo.getTotalBytes()));
            totalHubSpaceView.setText(totalHubSpace);
            availableHubSpaceView.setText(StorageUtils.formatFileSize(hubInfo.getTotalBytes() - hubInfo.getUsedBytes()));

            // A null or empty quota list hides the per-user block.
            if ((hubInfo.getQuotas() != null)&&(hubInfo.getQuotas().size() > 0)) {
                storageByUserBlock.setVisibility(View.VISIBLE);
                for (Quota quota : hubInfo.getQuotas()) {
                    // Each quota gets a freshly inflated row with no parent, which is attached by
                    // the addView call below.
                    View view = LayoutInflater.from(this).inflate(R.layout.view_simple_list_account_quota, null);
                    TextView quotaTextView = (TextView) view.findViewById(R.id.userAccountQuota);
                    TextView nameTextView = (TextView)view.findViewById(R.id.userAccountName);
                    quotaTextView.setText(StorageUtils.formatFileSize(quota.getValue()));
                    nameTextView.setText(quota.getLabel());

                    // The primary account's row is bold, and every other row is normal.
                    if(quota.getAccountType() == AccountType.primary){
                        quotaTextView.setTypeface(null, Typeface.BOLD);
                        nameTextView.setTypeface(null, Typeface.BOLD);
                    }
                    else{
                        quotaTextView.setTypeface(null, Typeface.NORMAL);
                        nameTextView.setTypeface(null, Typeface.NORMAL);
                    }

                    usersQuotaLayout.addView(view);
                }
            }
            else{
                storageByUserBlock.setVisibility(View.GONE);
            }
            // The success label embeds the formatted Hub total.
            hubStorageLabel.setText(String.format(getResources().getString(R.string.loadingHubOkStockage),StorageUtils.formatFileSize(hubInfo.getTotalBytes())));
        }
        else {
            // Same rule as for the cloud: only a missing cached value puts "?" into the total
            // text.
            if(!newInfo){
                String totalHubSpace = totalHubSpaceView.getText().toString();
                totalHubSpace = String.format(totalHubSpace, "?" );
                totalHubSpaceView.setText(totalHubSpace);
            }
            hubStorageLabel.setText(getResources().getString(R.string.loadingHubKoStockage));
            // A storage error is tracked for every null Hub value, whether it came from the cache
            // or from the request.
            TrackingManager.getInstance().trackStorageError(this);
        }
    }

    /**
     * Appelle la requete pour récupérer les infos de stockage
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackCredentials();
        
        // Recupere les droits sur le service extra storage
        EligibilityStatus extraStorageState = UserJourneyManager.getInstance().getExtraStorageState();

        // Recupere les infos Cloud des préférences 
        ProgressInfo cloudInfo = (ProgressInfo)PreferencesManager.getInstance().getObject(PreferenceKey.StorageCloudInfo);

        // Mise à jour avec les infos cloud des préférences
        updateCloudStorage(cloudInfo, false);
        // Mise à jour des infos cloud
        new CloudStorageTask(AccountInformationActivity.this).execute(new Void[0]);

        // Si l'utilisateur a accès au Hub, mise à jour de la page et de ses informations
        if(UserJourneyManager.getInstance().hasHubFolder()){
            // Cached Hub figures are painted before the request starts, as for the cloud above.
            StorageInfo hubInfo = (StorageInfo)PreferencesManager.getInstance().getObject(PreferenceKey.StorageHubInfo);
            updateHubStorage(hubInfo, false);
            new HubStorageTask(AccountInformationActivity.this).execute(new Void[0]);
            cloudPlusView.setVisibility(View.VISIBLE);
            hubSeparatorView.setVisibility(View.VISIBLE);
            // Removes the quota rows that the cached update above or an earlier resume added, and
            // hides the block.
            usersQuotaLayout.removeAllViews();
            storageByUserBlock.setVisibility(View.GONE);
        }
        else{
            cloudPlusView.setVisibility(View.GONE);
            hubSeparatorView.setVisibility(View.GONE);
        }

        // Détermine si un bouton cloud+ doit être ajouter en fonction du statut de l'utilisateur
        boolean isExtraStorage = false;

        // intent stays null when neither offer applies, and then the button is hidden.
        Intent intent = null;
        EligibilityStatus hubState = UserJourneyManager.getInstance().getSubscriptionState();
        if(moreStorageButton != null){
            // A restricted user whose subscription state is ELIGIBLE gets the premium offer. An
            // unrestricted user whose extra-storage state is ELIGIBLE gets the extra-storage
            // offer. For example, an unrestricted user who is ELIGIBLE only for the subscription
            // falls through to the extra-storage check.
            if(hubState == EligibilityStatus.ELIGIBLE && UserJourneyManager.getInstance().isUserRestricted()){
                moreStorageButton.setText(R.string.premiumSubscribeSetting);
                intent = new Intent(AccountInformationActivity.this, PremiumOptionSubscriptionActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
            }
            else if(extraStorageState == EligibilityStatus.ELIGIBLE && !UserJourneyManager.getInstance().isUserRestricted()){
                moreStorageButton.setText(R.string.extraStorageSubscribeSetting);
                isExtraStorage = true;
                intent = new Intent(AccountInformationActivity.this, ExtraStorageSubscriptionActivity.class);
            }

            if(intent != null){
                moreStorageButton.setVisibility(View.VISIBLE);
                // isExtraStorage tells the listener which of the two offers the intent opens.
                moreStorageButton.setOnClickListener(new AccountIntentClickListener(AccountInformationActivity.this, isExtraStorage, intent));
            }
            else{
                moreStorageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Affiche l'identifiant de l'utilisateur enregistré dans les préférences
     */
    private final void onShowControls() {
        // A missing login reads as "?", a blank one is shown as "?", and any other value is shown
        // through CloudUtils.formatNumber.
        final String login = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?");
        if(login.trim().equals("")) {
            identView.setText("?");
        } else
            identView.setText(CloudUtils.formatNumber(login));
    }

    @Override
    public void handleTopicMessage(TopicMessage mTopicMessage) {
        // nothing 
    }

    @Override
    public boolean canGoBack() {
        // Retour au dashboard
        startActivity(new Intent(this, DashboardActivity.class));
        // Back replaces this screen with the dashboard, using a slide-left transition, and returns
        // true.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Termine l'activité actuelle
        finish();

        return true;
    }

    @Override
    protected void restoreState(Bundle state) {
        // nothing 
    }

	
    @Override
	public void onDialogShow(PopupType type) {
		// nothing
	}
	
    @Override
    public void onDialogDismiss(PopupType type) {
		// nothing
	}

	@Override
	public void onDialogButton(DialogHolder dialog, PopupType type, ButtonType button) {
		
		// Déconnexion
        if(type.equals(PopupType.LOGOUT_DIALOG) && button.equals(ButtonType.POSITIVE)) {

            // Reset session
            SessionManager.getInstance().logout(RedirectError.Manual);
        }
	}

    /**
     * Appelle la requête pour récupérer les informations du Hub
     */
    private class HubStorageTask extends ActivityTask {

        /**
         * Written by loadHubInfo and read by onHubLoaded. It stays null when no Hub info is found
         * or when the request throws before it is assigned.
         */
        private StorageInfo hubInfo;

        public HubStorageTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner and loading label are shown before the request runs, and onHubLoaded
            // hides the spinner again.
            hubProgressBar.setVisibility(View.VISIBLE);
            String hubStockage = getResources().getString(R.string.loadingHubStockage);
            hubStorageLabel.setText(hubStockage);
        }

        @Override
        protected void handleResult(Object result) {
            // loadHubInfo always returns null, so the data reaches onHubLoaded only through the
            // hubInfo field.
            onHubLoaded((Void) result);
        }

        protected void onHubLoaded(Void result){
            // newInfo is true, so a null hubInfo here leaves the cached figures in place and only
            // switches the label.
            updateHubStorage(hubInfo, true);
            hubProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadHubInfo((Void[]) params);
        }

        protected Void loadHubInfo(Void... params){
            // Without Hub info no request is made, hubInfo stays null, and the failure label is
            // shown.
            final HubInfosDto resulat = FileUrlResolver.getHubInfo();
            if(resulat != null) {
                try {
                    GetHubStorageInformationRequest requestHub = new GetHubStorageInformationRequest();
                    requestHub.setParameter(ResourceIdParams.id, resulat.getHubId());
                    hubInfo = (StorageInfo)requestHub.abortHttpRequest();
                    // Enregistre les informations concernant le stockage dans les préférences
                    PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
                    edit.putSerializable(PreferenceKey.StorageHubInfo, hubInfo);
                    edit.commit();

                }
                catch (Exception e) {
                    // The exception is logged, and the task still completes and repaints with
                    // whatever hubInfo holds.
                    LOG.error("", "", e);
                }
            }
            return null;
        }
    }

    /**
     * Appelle la requête pour récupérer les informations du Cloud
     */
    private class CloudStorageTask extends ActivityTask {
        /**
         * Set by loadCloudInfo and read by onCloudLoaded; it stays null if the request throws
         * before it is assigned.
         */
        private ProgressInfo cloudInfo;

        public CloudStorageTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cloudProgressBar.setVisibility(View.VISIBLE);
            cloudStorageLabel.setText(getResources().getString(R.string.loadingCloudStockage));
        }

        @Override
        protected void handleResult(Object result) {
            // The result is always null; the data comes from the cloudInfo field.
            onCloudLoaded((Void) result);
        }

        protected void onCloudLoaded(Void result){
            updateCloudStorage(cloudInfo, true);
            cloudProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCloudInfo((Void[]) params);
        }

        protected Void loadCloudInfo(Void... params) {
            try {
                cloudInfo = (ProgressInfo)new GetStorageInformationRequest().abortHttpRequest();
                // Enregistre les informations concernant le stockage dans les préférences
                PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
                // Saved so that the next onResume can show these figures before its own request
                // completes.
                edit.putSerializable(PreferenceKey.StorageCloudInfo, cloudInfo);
                edit.commit();
            }
            catch (Exception e) {
                // A failure is only logged, and onCloudLoaded then shows the failure label if
                // cloudInfo is still null.
                LOG.error("", "", e);
            }

            return null;
        }
    }
}
