package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Remembers whether the activity belongs to a deep link and, on back, leaves deep link mode and
 * rebuilds the dashboard when needed.
 */
public abstract class BaseDeepLinkActivity extends BaseActivity {

    private final static AppLogger LOG = AppLogger.forClass(BaseDeepLinkActivity.class);

    protected boolean fromDeepLink = false;

    private DeepLinkTarget deepLinkTarget;

    /**
     * Subclasses call this instead of super.onCreate; it runs BaseActivity.onCreate itself.
     */
    protected void onDeepLinkCreate(Bundle savedInstanceState, DeepLinkTarget deepLinkTarget) {
        super.onCreate(savedInstanceState);
        this.deepLinkTarget = deepLinkTarget;

        // - Si cette derniere est ouverte par un deep link,
        // il faudra s'en rappeler lors du back
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromDeepLink = bundle.getBoolean("from_deep_link", false);
        }

        // mode deepLink activé
        if (fromDeepLink) {
            // force to current mode
            TrackingManager.getInstance().setMode(deepLinkTarget);
        } else {
            // Without the extra, a tracking mode equal to this target still marks the activity as
            // reached through a deep link.
            if (TrackingManager.getInstance().getMode() == deepLinkTarget) {
                LOG.trace("onCreate", "This activity was opend by a deepLink.");
                // arrivée via un deeplink, mais ouverte depuis une activité Cloud
                fromDeepLink = true;
            }
        }
    }


    protected abstract boolean onRefresh();


    @Override
    protected boolean canGoBack() {
        if (fromDeepLink) {
            LOG.debug("onInternalBackPressed", "Activity launched from a deeplink : " + this + " (activitiesCount=" + activitiesCount + ")");

            // test if the current deep link mode is this activity's
            if (TrackingManager.getInstance().getMode() == deepLinkTarget) {
                LOG.trace("onInternalBackPressed", "Deeplink activity finish by going back. No more deeplink opened");
                // exit deepLink mode
                TrackingManager.getInstance().setMode(DeepLinkTarget.None);
            }

            // When this is the only live activity, all activities are closed and the dashboard is
            // launched, so back does not leave the app empty.
            if (activitiesCount == 1) {
                // cette activité est la dernière visible. on s'eteint
                LOG.debug("onInternalBackPressed", "No activities alive, kill all activities and launch Dashboard");

                // tuer toutes les activitees
                closeAllActivities(false);

                // on relance le dashboard
                startActivity(new Intent(this, DashboardActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }

            // For deep-linked screens, the result of onRefresh decides the return value. Otherwise
            // this always returns true.
            return onRefresh();
        }
        return true;
    }
}
