package com.orange.fr.cloudorange.common.views;

class PullToRefreshRunnable implements Runnable {
	
	final PullToRefreshListView view;
	
	/**
	 * Le constructeur du runner.
	 * @param view La vue PullToRefreshListView associée.
	 */
	PullToRefreshRunnable(final PullToRefreshListView view) {
		this.view = view;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The reset is deferred if the list was touched during the refresh. The pending flag
		// records that a reset is still owed.
		if (!view.touchedWhileRefreshing) {
			view.delayedRefreshPending = false;
			view.reset();
		}
		else {
			view.delayedRefreshPending = true;
		}
	}
	
}
