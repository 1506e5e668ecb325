/*
 * Launches the app as a new user and checks the first screen: the application object must be MyCo,
 * the launched screen must be exactly PresentationActivity, and its visible texts must include the
 * discover string.
 */
package com.orange.fr.cloudorange.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.PresentationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A new user starts the app from its launcher: the splash runs and the presentation screen follows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aNewUserReachesThePresentationScreen() throws Exception {
        AppHost.prepare();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyCo);

        Activity screen = AppHost.launch();

        // The exact class is compared, so a subclass of the presentation screen would fail.
        assertEquals(PresentationActivity.class, screen.getClass());
        List<String> texts = AppHost.visibleTexts(screen);
        // The text list is the failure message, so a miss prints every text found.
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.presentation_discover)));
    }
}
