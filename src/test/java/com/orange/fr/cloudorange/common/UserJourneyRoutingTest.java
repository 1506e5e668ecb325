/*
 * Checks which screen UserJourneyManager opens after a login, given an eligibility state, a login
 * origin and boolean preferences. Each test writes the preferences it needs, builds the intent
 * with a fresh manager, and compares the intent's target class and extras. In the elected test
 * each preference write builds on the one before, so the order of its steps matters.
 */
package com.orange.fr.cloudorange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.PremiumOptionSubscriptionActivity;
import com.orange.fr.cloudorange.common.activities.SyncFirstParamActivity;
import com.orange.fr.cloudorange.common.activities.UserJourneySimpleActivity;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.model.LoginOrigin;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Where a login leads, for each account state the journey tells apart: restricted, elected (first
 * time, before and after the sync opt-in, from the background), pending eligibility and not
 * eligible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserJourneyRoutingTest {

    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so the static context points at the application Robolectric made
        // for this test and not at an earlier test's.
        app = RuntimeEnvironment.getApplication();
        MyCo.appContext = app;
    }

    /**
     * The write is committed at once, so the next route call already reads the new value.
     */
    private static void set(PreferenceKey key, boolean value) {
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The manager takes the origin before the state, the reverse of this helper's order.
     */
    private Intent route(EligibilityState state, LoginOrigin origin) {
        return new UserJourneyManager().buildUserJourneyIntent(app, origin, state);
    }

    /**
     * Only for a non-null intent: the null one that the background login returns would throw here.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void restrictedUserWhoCannotSubscribeSeesTheSimpleJourney() {
        set(PreferenceKey.UserIsRestricted, true);

        Intent intent = route(EligibilityState.MOBILE_ELECTED_EXPLICITE, LoginOrigin.fromAuthentification);

        assertEquals(UserJourneySimpleActivity.class.getName(), target(intent));
        // With the default false, a missing extra fails the check as well.
        assertTrue(intent.getBooleanExtra("USER_HAS_LOGGED", false));
    }

    @Test
    public void electedUserIsShownTheOfferOnceThenTheOptInThenTheDashboard() {
        // With no preference set yet, the first elected login gets the simple journey, which is
        // told the state's name.
        Intent first = route(EligibilityState.MOBILE_ELECTED_EXPLICITE, LoginOrigin.fromAuthentification);
        assertEquals(UserJourneySimpleActivity.class.getName(), target(first));
        assertEquals("MOBILE_ELECTED_EXPLICITE", first.getStringExtra("USER_STATUS"));

        set(PreferenceKey.FirstElectedMessage, false);
        // Once the offer is marked as seen, the sync opt-in screen comes next; the same state
        // reached from the background gives no intent at all.
        assertEquals(SyncFirstParamActivity.class.getName(),
                target(route(EligibilityState.MOBILE_ELECTED_EXPLICITE, LoginOrigin.fromAuthentification)));
        assertNull(route(EligibilityState.MOBILE_ELECTED_EXPLICITE, LoginOrigin.fromBackground));

        set(PreferenceKey.OptinShowed, true);
        // Once the opt-in has been shown, the dashboard opens and is asked to start a sync.
        Intent dashboard = route(EligibilityState.MOBILE_ELECTED_EXPLICITE, LoginOrigin.fromAuthentification);
        assertEquals(DashboardActivity.class.getName(), target(dashboard));
        assertTrue(dashboard.getBooleanExtra("DO_LAUNCH_SYNC", false));
    }

    @Test
    public void eligibleUserIsOfferedTheSubscriptionAndOthersAreTurnedAway() {
        assertEquals(PremiumOptionSubscriptionActivity.class.getName(),
                target(route(EligibilityState.MOBILE_ELIGIBLE_IMPLICITE, LoginOrigin.fromAuthentification)));

        // A not-eligible user shares the simple journey with the first elected login, and only
        // USER_STATUS tells the two apart.
        Intent refused = route(EligibilityState.NOT_ELIGIBLE, LoginOrigin.fromAuthentification);
        assertEquals(UserJourneySimpleActivity.class.getName(), target(refused));
        assertEquals("NOT_ELIGIBLE", refused.getStringExtra("USER_STATUS"));
    }
}
