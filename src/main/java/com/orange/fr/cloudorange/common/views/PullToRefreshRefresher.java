/*
 * Runnable that, when run, asks the owner of the given refresh animation listener to animate its
 * header.
 */
package com.orange.fr.cloudorange.common.views;

class PullToRefreshRefresher implements Runnable {
	
	final PullToRefreshListView.RefreshAnimationListener listener;
	
	/**
	 * @param listener Le listener d'animation associé.
	 */
	PullToRefreshRefresher(final PullToRefreshListView.RefreshAnimationListener listener) {
		this.listener = listener;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		listener.owner.animateHeader();
	}
	
}
