/*
 * Handles a tap on an assistance menu row by opening the screen that row names, passing a flag and
 * the row's subtitle as extras. A row with a fallback activity is launched on top of the current
 * screen. A row with only an activity class is first reported to the activity through openSection,
 * and then replaces the current screen with a slide transition.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.orange.fr.cloudorange.R;

class AssistanceItemClickListener implements AdapterView.OnItemClickListener {
    final AssistanceActivity activity;

    AssistanceItemClickListener(AssistanceActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores out-of-range positions and empty entries before casting to MenuItem2.
        if (position < activity.adapter.getCount() && activity.adapter.getItem(position) != null) {
            AssistanceActivity.MenuItem2 mItem = AssistanceActivity.MenuItem2.class.cast(activity.adapter.getItem(position));
            // The fallback activity wins when both classes are set, and a row with neither does
            // nothing.
            if (mItem.fallbackActivity != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("again", true);
                if (mItem.subtitle != null) {
                    bundle.putString("parameter", mItem.subtitle);
                }
                Intent fallbackIntent = new Intent(activity, mItem.fallbackActivity);
                fallbackIntent.putExtras(bundle);
                activity.startActivity(fallbackIntent);
            } else if (mItem.activityClass != null) {
                activity.openSection(mItem.activityClass);
                Intent intent = new Intent(activity, mItem.activityClass);
                intent.putExtra("again", true);
                if (mItem.subtitle != null) {
                    intent.putExtra("parameter", mItem.subtitle);
                }

                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                // Finishing here, unlike in the fallback branch, takes the assistance screen off
                // the back stack.
                activity.finish();
            }
        }
    }
}
