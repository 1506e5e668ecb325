/*
 * Base fragment that routes activity results and activity launches through the host activity.
 * Before a result goes to the superclass, a BaseActivity host is marked as not coming back from
 * background and as starting an activity. Launches go through the host's startActivity whenever a
 * host is attached.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

/**
 * Skeleton class to process activity results and launching new activities.
 *
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results reach super.onActivityResult only when the host is a BaseActivity; with any
        // other host, or with no host, this method does nothing.
        if (getActivity() instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) getActivity();
            activity.setWasInBackground(false);
            activity.setStartingActivity(true);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        } else {
            // A detached fragment in a Debug build throws instead of launching; other builds fall
            // back to the Fragment launch.
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
                throw new IllegalAccessError("Fragment StartActivity musn't be called, call activity startActivity instead");
            }
            super.startActivity(intent);
        }
    }
}
