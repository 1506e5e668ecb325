/*
 * Raises the offline cache limit by one step, mirroring the less listener with the same shared
 * activity fields and the same apply-then-recompute order. It shows an error toast when
 * OfflineFileManager refuses the size.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class OfflineMoreClickListener implements View.OnClickListener {

    final GlobalSettingActivity settingActivity;
    final OfflineFileManager offlineQuota;

    OfflineMoreClickListener(GlobalSettingActivity settingActivity, OfflineFileManager offlineQuota) {
        this.settingActivity = settingActivity;
        this.offlineQuota = offlineQuota;
    }

    @Override
    public void onClick(View v) {

        TrackingManager.getInstance().trackCacheMore();

        long newSize = settingActivity.offlineCacheSize + settingActivity.cacheSizeStep;

        // reaching 1000 MB: snap to 1 GB
        if (newSize >= 1048576000L
                && newSize < 1048576000 + settingActivity.cacheSizeStep) {
            // Example with a 100 MB step from 900 MB: 943718400 + 104857600 = 1048576000 falls in
            // the window, so the size becomes 1073741824 instead.
            newSize = 1073741824L;
        }

        boolean res = offlineQuota.setOfflineCacheSize(newSize);
        if (res) {
            settingActivity.offlineCacheSize = newSize;
        } else {
            CloudUtils.showToastResource(R.string.offlineMoreError, Toast.LENGTH_LONG);
        }

        // The step is recomputed from the current size whether or not the change succeeded.
        settingActivity.cacheSizeStep = offlineQuota.getCacheSizeStep(settingActivity.offlineCacheSize);

        settingActivity.updateCacheViews();
    }
}
