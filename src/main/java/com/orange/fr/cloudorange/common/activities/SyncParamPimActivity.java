/*
 * Settings screen for a sync handled by an SDK SyncController. Loading and saving run in
 * background ActivityTasks through AsyncTaskManager, and each shows a loading popup until
 * handleResult. A successful load fills the sync toggle, network mode and syncAccount from the
 * controller, and a successful save writes both the SDK prefs and the app's stored parameters.
 * Failures show error popups whose buttons are handled in onDialogButton. Subclasses supply the
 * controller and the hooks for loading, saving, defaults and load failure.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncException;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.sync.fr.interfaces.Sync;
import com.orange.sync.fr.prefs.Pref;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

public abstract class SyncParamPimActivity<E extends SyncController<? extends Sync, ? extends Pref>> extends SyncParamActivity {

	private final static AppLogger log = AppLogger.forClass(SyncParamPimActivity.class);
	/**
	 * Created on the first call to getSyncManager and reused afterwards.
	 */
	private E pimSync;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected abstract E createSyncManager();
	
	protected E getSyncManager() {
		if (pimSync == null)
			pimSync = createSyncManager();
		return pimSync;
	}
	
	@Override
	protected void restoreState(Bundle state) {}
	
	@Override
	protected boolean isSyncAllowed() {
		return getSyncManager().isSyncAllowed();
	}
	
	@Override
	protected String onShowControls() {
		return getString(R.string.syncAutoLabel);
	}
	
	@Override
    protected String onRefresh()  { return getString(R.string.synchroTitleLabel); }

	@Override
	public void onDialogButton(DialogHolder holder, PopupType type, ButtonType buttonType) {
		super.onDialogButton(holder, type, buttonType);
		if (type == PopupType.SYNC_LOADING_ERROR) {
			openSyncActivity();
		}
		if (type == PopupType.SYNC_SAVING_ERROR) {
			if (buttonType == ButtonType.POSITIVE) {
				SaveParamTask saver = new SaveParamTask(this);
	            AsyncTaskManager.getInstance().execute(saver, TaskUniqueness.unique_keep_old);
			}
			if (buttonType == ButtonType.NEGATIVE)
				openSyncActivity();
		}
	}

	@Override
	public void handleTopicMessage(TopicMessage topic) {
	}

	@Override
	protected void loadSyncData() {
		// Defaults are applied at once, so the views have values before the background load ends
		// and onLoaded runs.
		resetDefaults();
		LoadParamTask task = new LoadParamTask();
        AsyncTaskManager.getInstance().execute(task, TaskUniqueness.unique_keep_old);
	}

	@Override
	protected void runSyncAction() {
		SaveParamTask saver = new SaveParamTask(this);
        AsyncTaskManager.getInstance().execute(saver, TaskUniqueness.unique_keep_old);
	}

	protected abstract void loadFromSdk();
	protected abstract void prepareSave();
	protected abstract void onLoaded();
	protected abstract void resetDefaults();
	protected abstract void onLoadFailed();
	
	private class SaveParamTask extends ActivityTask<Void, Void, Boolean> {
		private SaveParamTask(BaseActivity baseActivity) {
			super(baseActivity);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Closed in handleResult on both the success and the failure path.
			PopupManager.getInstance().showPopupDismissable(SyncParamPimActivity.this, PopupType.LOADING, false, true, false, new String[0]);
		}
		@Override
		protected void handleResult(Boolean success) {
			PopupManager.getInstance().closePopup(SyncParamPimActivity.this, PopupType.LOADING);
			// A failure is tracked and offers cancel and retry buttons, which onDialogButton
			// handles. A success leaves for the sync screen.
			if (!success) {
				TrackingManager.getInstance().trackSdkSaveSettingsError(SyncParamPimActivity.this, getSyncType());
				PopupManager.getInstance().showPopupOnUiThread(SyncParamPimActivity.this, SyncParamPimActivity.this, PopupType.SYNC_SAVING_ERROR,
						true, true, false,
						getResources().getString(R.string.savingSyncParamErrorMessage), null,
						getResources().getString(R.string.savingSyncParamCancel), getResources().getString(R.string.savingSyncParamRetry));
            } else {
	           openSyncActivity();            	
            }
		}
		@Override
		public boolean isCancellable() {
			return false;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The SDK receives the auto flag and network mode first, then prepareSave adds
			// subclass settings before savePrefs writes them. The app-side record is then marked
			// running in every case, with Automatic or Manual taken from the toggle. Any exception
			// makes the task report failure.
			try {
				log.debug("doInBackground", "Save synchro auto = " + isSynchroEnabled());
				getSyncManager().setAuto(isSynchroEnabled());
				log.debug("doInBackground", "Save network mode = " + getNetworkMode());
				getSyncManager().setNetworkMode(getNetworkMode());
				prepareSave();
				getSyncManager().savePrefs();
				
		        syncAccount.setSyncMode(isSynchroEnabled() ? SyncMode.Automatic : SyncMode.Manual);
		        syncAccount.setRunning(true);
		        syncAccount.setNetworkMode(getNetworkMode() == NetworkMode.ALL ? NetworkPolicy.WifiAnd3G : NetworkPolicy.WifiOnly);
				SynchroParamsManager.getInstance().saveItemParameter(syncAccount);
				
				return true;
	        } catch (Exception e) {
	        	log.error("doInBackground", "", e);
	        	return false;
	        }			
		}
	}
	
	private class LoadParamTask extends ActivityTask<Void, Void, Boolean> {
		private LoadParamTask() {
			super(SyncParamPimActivity.this);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PopupManager.getInstance().showPopupDismissable(SyncParamPimActivity.this, PopupType.LOADING, false, true, false, new String[0]);
		}
		@Override
		protected void handleResult(Boolean success) {
			// The failure popup has only a back button, and onDialogButton turns that into
			// openSyncActivity.
			if (!success) {
				PopupManager.getInstance().closePopup(SyncParamPimActivity.this, PopupType.LOADING);
				TrackingManager.getInstance().trackSdkGetSettingsError(SyncParamPimActivity.this, getSyncType());
				PopupManager.getInstance().showPopupOnUiThread(SyncParamPimActivity.this, SyncParamPimActivity.this, PopupType.SYNC_LOADING_ERROR,
						true, true, false,
						getResources().getString(R.string.loadingSyncParamErrorMessage), null,
						getResources().getString(R.string.loadingSyncParamBack), null);
            } else {
            		// The account is rebuilt from the controller's state, and the toggle is on
            		// only for SyncMode.Automatic. onLoaded lets the subclass update its views
            		// before the popup closes.
            		syncAccount = SynchroParamsManager.getInstance().fromSynchro(getSyncManager());
	                setNetworkMode((syncAccount.getNetworkMode()));
	                setSynchroEnabled(syncAccount.getSyncMode() == SyncMode.Automatic);
        			onLoaded();

	                PopupManager.getInstance().closePopup(SyncParamPimActivity.this, PopupType.LOADING);
            }
			
		}
		@Override
		public boolean isCancellable() {
			return false;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				getSyncManager().loadPrefs();
				loadFromSdk();
			} catch (SyncException t) {
				log.error("doInBackground", "", t);
				// EMPTY_PREF means the SDK has no stored prefs. The load falls back to auto off
				// and the app's default network policy (WifiAnd3G becomes ALL, anything else
				// WIFI_ONLY), calls onLoadFailed, and still returns true so handleResult reads
				// those defaults. Any other error returns false.
				if (t.getResultType() == ResultType.EMPTY_PREF) {
					log.error("doInBackground", "Can't load sdk sync pref because EmptyPref, load default parameter");
					getSyncManager().setAuto(false);
					getSyncManager().setNetworkMode(SynchroParamsManager.getInstance().getDefaultMode(getSyncType()) == NetworkPolicy.WifiAnd3G ? NetworkMode.ALL : NetworkMode.WIFI_ONLY);
					onLoadFailed();
				} else {
					return false;
				}
			} catch (Exception e) {
	        	log.error("doInBackground", "", e);
	        	return false;
	        }
			return true;
		}
	}
}
