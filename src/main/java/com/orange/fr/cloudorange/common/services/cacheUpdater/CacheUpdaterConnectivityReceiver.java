/*
 * Runs on connectivity broadcasts and, when the network is available, asks OfflineFileManager to
 * start any pending offline downloads. If nothing was started and CacheUpdaterService is not
 * running, the whole process is terminated, so a receiver launch with no work does not leave it
 * alive.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

public class CacheUpdaterConnectivityReceiver extends BroadcastReceiver {
	private static final AppLogger logger = AppLogger.forClass(CacheUpdaterConnectivityReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean start = false;
		
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean isConnected = NetworkHelper.isNetworkAvailable();
			logger.info("[onReceive] Is connected : " + isConnected);
			if (isConnected) { 
				start = OfflineFileManager.getInstance().checkAndStartDownload();
			}
		}

		// Stop the process when nothing was started and the cache updater service is not running
		if(!start){
			if(!ProcessUtils.isServiceRunning(CacheUpdaterService.class)){
				logger.info("onReceive","Nothing to do, Bye bye");
				// Ends the JVM with status 0, which kills every other component of this process
				// too; that is why the service check comes first.
				System.exit(0);
			}
		}
	}

}
