/*
 * Reports a finished touch (ACTION_UP) on the indicator of the already selected tab to
 * TabHostManager as a reselection, returning false so the normal tab handling still runs.
 */
package com.orange.fr.cloudorange.common.support;

import android.view.MotionEvent;
import android.view.View;

class TabTouchListener implements View.OnTouchListener {
	final TabHostManager tabManager;

	TabTouchListener(final TabHostManager manager) {
		tabManager = manager;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_UP)
				&& (tabManager.tabHost.getCurrentTabView() == v)) {
			tabManager
					.notifyTabReselected(tabManager.tabHost.getCurrentTabTag());
		}
		return false;
	}
}
