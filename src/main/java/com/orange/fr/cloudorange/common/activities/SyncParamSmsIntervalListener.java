/*
 * Turns the SMS sync-frequency radio choice into the activity's syncInterval in milliseconds. Each
 * known button id maps to a fixed span, and any other id falls back to one day.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.RadioGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamSmsIntervalListener implements RadioGroup.OnCheckedChangeListener {
    final SyncParamSmsActivity activity;

    SyncParamSmsIntervalListener(final SyncParamSmsActivity activity) {
        this.activity = activity;
    }

    @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {

                // The frequency is tracked only while suppressCheckListener is true; the interval
                // below is updated either way.
                if (activity.suppressCheckListener) {
                    TrackingManager.getInstance().trackSmsFrequency(checkedId);
                }

                // The L suffixes keep the products in long arithmetic. For example, 30 days is
                // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647 and would wrap
                // to a negative number in int arithmetic.
                switch (checkedId) {
                    case R.id.every15Days:
                        activity.syncInterval = (15L * 24L * 3600L * 1000L);
                        break;
                    case R.id.everyDay:
                        activity.syncInterval = (24L * 3600L * 1000L);
                        break;
                    case R.id.everyHour:
                        activity.syncInterval = (3600L * 1000L);
                        break;
                    case R.id.everyMinute:
                        activity.syncInterval = (60L * 1000L);
                        break;
                    case R.id.everyMonth:
                        activity.syncInterval = (30L * 24L * 3600L * 1000L);
                        break;
                    case R.id.everyWeek:
                        activity.syncInterval = (7L * 24L * 3600L * 1000L);
                        break;
                    case R.id.everyYear:
                        // A year counts as 360 days here, which gives 31,104,000,000 ms.
                        activity.syncInterval = (360L * 24L * 3600L * 1000L);
                        break;
                    default:
                        activity.syncInterval = (24L * 3600L * 1000L);
                        break;
                }
            }
        }
