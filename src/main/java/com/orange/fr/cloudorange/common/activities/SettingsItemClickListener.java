/*
 * Settings list tap handler that looks up the tapped item by position in the activity's items
 * array. After the activity's onItemClicked, internal items start their target activity with any
 * extras and a right-push transition, while browser items open their "url" extra with ACTION_VIEW,
 * only when online.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    final SettingsActivity activity;

    SettingsItemClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every item goes through onItemClicked (tracking) first, whether it is internal or external.
        this.activity.onItemClicked(this.activity.items[position]);

        if (!this.activity.items[position].opensInBrowser) {
            Intent intent = new Intent(this.activity, this.activity.items[position].targetActivity);
            // Extras are copied into the intent only when present.
            if (this.activity.items[position].extras != null) {
                intent.putExtras(this.activity.items[position].extras);
            }
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else {
            // A browser item without a "url" extra does nothing beyond onItemClicked.
            if (this.activity.items[position].extras != null && this.activity.items[position].extras.containsKey("url")) {
                // Offline, a toast replaces the browser launch.
                if (!NetworkHelper.isNetworkAvailable()) {
                    CloudUtils.showToastResource(R.string.confidentErrorMessage, Toast.LENGTH_LONG);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(this.activity.items[position].extras.getString("url")));
                    this.activity.startActivity(intent);
                }
            }
        }

    }
}
