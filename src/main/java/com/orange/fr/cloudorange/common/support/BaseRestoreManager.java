package com.orange.fr.cloudorange.common.support;

import android.os.Bundle;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * An object that needs to be saved and restored from/to activity lifecycle
 *
 */
public abstract class BaseRestoreManager {

	/**
	 * Tagged with BaseRestoreManager for every subclass, since the class is fixed here.
	 */
	AppLogger logger = AppLogger.forClass(BaseRestoreManager.class);

	/**
	 * Indicates whether the restore process should be ignored or not
	 */
	private boolean ignoreRestore = false;

	/**
	 * Subclasses write and read their own state. These hooks are reached through saveState and
	 * restoreState.
	 */
	protected abstract void saveManagerState(BaseActivity context, Bundle bundle);
	protected abstract void restoreManagerState(BaseActivity context, Bundle bundle, Object... args);
	
	/**
	 * Launch a method to restore the state if needs
	 * @param activity current activity
	 * @param savedInstanceState
	 *            : The Bundle object having our saved state
	 * @param extras additional arguments passed to the restoration
	 */
	public void restoreState(BaseActivity activity, Bundle savedInstanceState, Object... extras) {
		// Restoring is skipped while suspended, so state set after suspendRestore() is not
		// overwritten by an older bundle.
		if (!ignoreRestore) {
			logger.debug("restoreState", "Launch restore manager state "+this);
			restoreManagerState(activity, savedInstanceState, extras);
		} else {
			logger.debug("restoreState", "Ignore restore manager state because it's not initialized");
		}
	}

	/**
	 * Launch a method to save the state if needs
	 * @param activity current activity
	 * @param bundle
	 *            : The Bundle object to store our state into
	 */
	public void saveState(BaseActivity activity, Bundle bundle) {
		// Saving runs regardless of the suspend flag.
		logger.debug("saveState", "Launch save manager state "+this);
		saveManagerState(activity, bundle);
	}

	/**
	 * Suspend the restoration
	 */
	protected void suspendRestore() {
		this.ignoreRestore = true;
	}

	/**
	 * Resume the restoration
	 */
	protected void resumeRestore() {
		this.ignoreRestore = false;
	}
}
