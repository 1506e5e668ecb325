/*
 * Calendar screen of the sync settings, built on the PIM settings flow. onCreate asks for calendar
 * permissions under request code 3 and registers the activity as its own auto-sync listener.
 * loadFromSdk fills caldavError and errorMessages, which onLoaded and onSynchroChanged then read,
 * so loadFromSdk has to run before onLoaded. onLoaded and the import task both use the same three
 * sync-manager checks to decide whether the calendar import block is shown. An import starts only
 * after the CONFIRM_IMPORT_CALENDAR popup is accepted, and it runs in ImportCalendarTask while a
 * loading popup stays open.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;

/**
 * Gestion du paramétrage de la synchronisation de l'agenda
 * Ajout d'une logique pour récupérer d'éventuelles informations supplémentaires et les afficher à l'utilisateur
 * Prise en charge du bouton permettant l'import d'un agenda
 *
 */
public class SyncParamCalendarActivity extends SyncParamPimActivity implements SyncParamActivity.SynchroListener {
    /** Pour les logs */
    private static final AppLogger logger = AppLogger.forClass(SyncParamCalendarActivity.class);
    /** Layout qui contient le bouton pour lancer l'import */
    private View moveLayout;
    /** Bouton pour lancer l'import de l'agenda */
    private Button moveButton;
    /** Bouton pour afficher et masquer les infos supplémentaires */
    private ImageButton infoButton;
    /** Layout contenant les informations supplémentaires sur la sync native */
    private View additionalInfoLayout;
    /** TextView contenant la ligne 1 des informations supplémentaires sur la sync native */
    private TextView additionalInfo1;
    /** TextView contenant la ligne 2 des informations supplémentaires sur la sync native */
    private TextView additionalInfo2;
    /** Erreur CalDAV détectée */
    boolean caldavError = false;
    /** Buffer pour les messages d'erreur à afficher dans le label */
    StringBuffer errorMessages;

    /**
     * Every cast to CalendarSyncManager in this class relies on the manager being of that type, so
     * changing this return value would break those casts.
     */
    @Override
    protected SyncController createSyncManager() {
        return getCalendarSyncService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Code 3 tells this request apart from the parent's phone-permission request, which uses
        // code 5, when onRequestPermissionsResult runs. It is issued after super.onCreate, which
        // may already have asked for the phone permissions.
        if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.calendarPermissions)) {
            PermissionUtils.requestPermissions(this, PermissionUtils.calendarPermissions, 3);
        }
        moveLayout = (View) findViewById(R.id.layoutCalendarMove);
        // Registers this activity so that onSynchroChanged can react when the auto-sync toggle
        // changes.
        setListener(this);
        infoButton = (ImageButton) findViewById(R.id.buttonInformationsId);
        infoButton.setOnClickListener(new SyncParamCalendarInfoClickListener(this));
        moveButton = (Button) findViewById(R.id.btnMoveCalendar);
        moveButton.setOnClickListener(new SyncParamCalendarImportClickListener(this));
    }

    @Override
    public void onDialogButton(DialogHolder holder, PopupType type, ButtonType buttonType) {
        // Only the import confirmation popup is handled here; every other popup type goes to the
        // parent. A negative answer does nothing.
        if (type == PopupType.CONFIRM_IMPORT_CALENDAR) {
            // Si on confirme on lance l'import
            if (buttonType == ButtonType.POSITIVE) {
                ImportCalendarTask importTask = new ImportCalendarTask(this);
                AsyncTaskManager.getInstance().execute(importTask, AsyncTaskManager.TaskUniqueness.unique_keep_old);
            }
        } else {
            super.onDialogButton(holder, type, buttonType);
        }
    }

    protected CalendarSyncManager getCalendarSyncService() {
        return CalendarSyncManager.getInstance();
    }


    @Override
    protected void loadFromSdk() {
        // A new buffer on each load keeps messages from earlier loads from piling up.
        errorMessages = new StringBuffer();
        caldavError = ((CalendarSyncManager) getSyncManager()).isOtherProfileDetected();
        if (caldavError) {
            errorMessages.append(getResources().getString(R.string.agendaInformationsErrorCaldavError));
        }
    }

    @Override
    protected void prepareSave() {
    }

    @Override
    protected void onLoaded() {
        // The info button is shown only when at least one message was collected. loadFromSdk adds
        // one only when caldavError is true, so in practice this follows that flag.
        if (errorMessages.length() > 0) {
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
        }

        // When another profile is detected, auto-sync is forced on. setSynchroEnabled also updates
        // the toggle and whether the network buttons can be clicked.
        if (caldavError) {
            setSynchroEnabled(true);
        }


        // Gestion de la migration de l'agenda
        if (((CalendarSyncManager) getSyncManager()).hasNativeCalendarSource()
                && ((CalendarSyncManager) getSyncManager()).hasOrangePhoneSource()
                && ((CalendarSyncManager) getSyncManager()).getPhoneCalendarsCount() > 0) {
            // The import block needs all three checks to pass: a native calendar source,
            // hasOrangePhoneSource, and a phone calendar count above zero. For example, with both
            // sources present but a count of 0, the block and the extra text stay hidden.
            moveLayout.setVisibility(View.VISIBLE);
            updateAdditionalInfo(true);
            updateWebInfo(true);
        } else {
            moveLayout.setVisibility(View.GONE);
            updateAdditionalInfo(false);
            updateWebInfo(false);
        }
    }


    @Override
    public void onSynchroChanged(boolean isEnabled) {
        // Affiche la popup d'information si le profile orange caldav existe sur le phone
        logger.trace("fireSynchroAutoChanged", "Toggle synchro changed");
        // Turning auto-sync off while caldavError is set shows an explanation popup and switches
        // the toggle back on. Turning it on, or any change without the error, does nothing here.
        if (!isEnabled && caldavError) {
            PopupManager.getInstance().showPopupOnUiThread(this, this,
                    PopupType.GENERIC,
                    true, true, false,
                    getResources().getString(R.string.agendaErrorCaldavMessage),
                    getResources().getString(R.string.agendaErrorCaldavTitle),
                    getResources().getString(R.string.agendaErrorCaldavOk), null);
            setSynchroEnabled(true);
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.synchroParamMonAgendaTitle);
    }

    @Override
    protected SyncScope getSyncType() {
        return SyncScope.Calendar;
    }

    @Override
    protected void resetDefaults() {
        // Makes the information area visible and fills the origin label with the calendar text.
        informationsLayout.setVisibility(View.VISIBLE);
        issueFromView.setText(getResources().getString(R.string.agendaSyncParamLabel));
        issueFromView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getWebInfoText() {
        // The same base text that updateWebInfo(false) restores, so the label reads the same
        // before and after the import block is evaluated.
        return getResources().getString(R.string.calendarInfoLabel);
    }

    @Override
    protected void onLoadFailed() {
        // Reruns loadFromSdk after a failed load so that caldavError and errorMessages are still
        // filled in.
        loadFromSdk();
    }

    /**
     * Affiche les informations de migration complémentaires si nécessaire
     *
     * @param visible Vrai si le texte doit être affiché
     */
    private void updateAdditionalInfo(boolean visible) {
        additionalInfoLayout = findViewById(R.id.layoutAdditionalInformations);
        additionalInfo1 = (TextView) findViewById(R.id.txtAdditionalInformations1);
        additionalInfo2 = (TextView) findViewById(R.id.txtAdditionalInformations2);
        additionalInfo1.setText(getResources().getString(R.string.agendaInformationsMessage1));
        if (visible) {
            additionalInfoLayout.setVisibility(View.VISIBLE);
            additionalInfo1.setVisibility(View.VISIBLE);
        } else {
            additionalInfoLayout.setVisibility(View.GONE);
            additionalInfo1.setVisibility(View.GONE);
            additionalInfo2.setVisibility(View.GONE);
        }
    }

    /**
     * Affiche le texte qui indique à l'utilisateur la possibilité de migrer son agenda local vers le cloud
     *
     * @param visible Vrai si le texte doit être affiché
     */
    private void updateWebInfo(boolean visible) {
        final TextView view = (TextView) findViewById(R.id.syncWebInfoId);
        if (visible) {
            // Appends the import hint to the base calendar text. The other branch goes back to the
            // base text alone.
            view.setText(getString(R.string.calendarInfoLabel) + getString(R.string.calendarInfoLabelAgendaImport));
        } else {
            view.setText(R.string.calendarInfoLabel);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Matches the code-3 calendar request made in onCreate. On refusal, a toast is shown and
        // openSyncActivity moves to SyncActivity and finishes this screen. When permission is
        // granted nothing more happens here; every other request code goes to the parent, which
        // handles code 5.
        if (requestCode == 3) {
            if (!PermissionUtils.allGranted(grantResults)) {
                Toast.makeText(this, getResources().getString(R.string.calendar_permission_needed), Toast.LENGTH_SHORT).show();
                openSyncActivity();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tache qui s'occupe d'importer l'agenda natif vers le cloud orange
     */
    private class ImportCalendarTask extends ActivityTask<Void, Void, Boolean> {

        /**
         * Constructeur basé sur une activité
         *
         * @param activity L'activité à utiliser
         */
        public ImportCalendarTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return importCalendar(params);
        }

        /**
         * Any exception from the import is logged and turns the result into false. Either way the
         * ImportContactAlreadyDone preference is set to true and committed, so it is recorded
         * after failed attempts as well as successful ones.
         */
        protected Boolean importCalendar(Void... params) {
            boolean ret = true;
            try {
                ((CalendarSyncManager) SyncParamCalendarActivity.this.getSyncManager()).importPhoneCalendars();
            } catch (Exception e) {
                logger.error("doInBackground", "", e);
                ret = false;
            }
            final PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.putBoolean(PreferenceKey.ImportContactAlreadyDone, true);
            editor.commit();
            return ret;
        }

        @Override
        protected void handleResult(Boolean result) {
            handleImportResult(result);
        }

        /**
         * Closes the loading popup opened in onPreExecute and shows an error popup when the result
         * is false. It then reruns the same three checks as onLoaded, so the import block and
         * texts match the state after the import.
         */
        protected void handleImportResult(Boolean result) {
            PopupManager.getInstance().closePopup(SyncParamCalendarActivity.this, PopupType.LOADING);
            // Affiche une erreur si l'import a échoué
            if (!result) {
                PopupManager.getInstance().showPopupOnUiThread(SyncParamCalendarActivity.this, SyncParamCalendarActivity.this,
                        PopupType.GENERIC, true, false, false,
                        SyncParamCalendarActivity.this.getResources().getString(R.string.agendaImportErrorMessage),
                        SyncParamCalendarActivity.this.getResources().getString(R.string.agendaImportErrorTitle),
                        SyncParamCalendarActivity.this.getResources().getString(R.string.agendaImportErrorOk), null);
            }

            // The block is re-evaluated only while a sync manager is available; otherwise
            // visibility is left as it was.
            if (SyncParamCalendarActivity.this.getSyncManager() != null) {
                if (((CalendarSyncManager) SyncParamCalendarActivity.this.getSyncManager()).hasNativeCalendarSource()
                        && ((CalendarSyncManager) SyncParamCalendarActivity.this.getSyncManager()).hasOrangePhoneSource()
                        && ((CalendarSyncManager) SyncParamCalendarActivity.this.getSyncManager()).getPhoneCalendarsCount() > 0) {
                    moveLayout.setVisibility(View.VISIBLE);
                    updateWebInfo(true);
                    updateAdditionalInfo(true);
                } else {
                    moveLayout.setVisibility(View.GONE);
                    updateWebInfo(false);
                    updateAdditionalInfo(false);
                }
            }
        }

        @Override
        public boolean isCancellable() {
            // The import cannot be cancelled once started, which matches the loading popup shown
            // in onPreExecute.
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading popup opens before the background work starts, and handleImportResult
            // closes it once the result arrives.
            PopupManager.getInstance().showPopupDismissable(SyncParamCalendarActivity.this, PopupType.LOADING, false, true, false);
        }

    }
}
