/*
 * Lowers the offline cache limit by one step when its control is tapped, working on size and step
 * fields it shares with GlobalSettingActivity. It asks OfflineFileManager to apply the new size
 * and keeps it in the activity only on success. It then recomputes the step from whatever size is
 * now current and refreshes the views.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class OfflineLessClickListener implements View.OnClickListener {

    final GlobalSettingActivity settingActivity;
    final OfflineFileManager offlineQuota;

    OfflineLessClickListener(GlobalSettingActivity settingActivity, OfflineFileManager offlineQuota) {
        this.settingActivity = settingActivity;
        this.offlineQuota = offlineQuota;
    }

    @Override
    public void onClick(View v) {

        TrackingManager.getInstance().trackCacheLess();

        // A result of exactly 1048576000 fails the strict less-than test below and is kept as is.
        long newSize = settingActivity.offlineCacheSize - settingActivity.cacheSizeStep;

        // crossing below 1000 MB: snap to 1000 MB minus the low range step
        if (newSize < 1048576000L
                && newSize > 1048576000L - settingActivity.cacheSizeStep) {
            // Example with a 100 MB step: 1073741824 - 104857600 = 968884224 lies between
            // 943718400 and 1048576000, so the size snaps to 1048576000 - cacheSizeStepLow.
            newSize = 1048576000L - settingActivity.cacheSizeStepLow;
        }

        // On failure the activity keeps its old size, so the step recomputed below still matches
        // the value actually in force.
        boolean res = offlineQuota.setOfflineCacheSize(newSize);
        if (res) {
            settingActivity.offlineCacheSize = newSize;
        } else {
            CloudUtils.showToastResource(R.string.offlineLessError, Toast.LENGTH_LONG);
        }

        // The step depends on the current size, so crossing the 1000 MB boundary changes the step
        // used by the next tap.
        settingActivity.cacheSizeStep = offlineQuota.getCacheSizeStep(settingActivity.offlineCacheSize);

        // Runs last so the views show both the updated size and the updated step.
        settingActivity.updateCacheViews();

    }

}
