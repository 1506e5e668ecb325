/*
 * Callbacks for pager loading start, finish, failure and page changes.
 */
package com.orange.fr.cloudorange.common.views;

public interface PagerStateListener {
	void onLoadStarted();
	void onLoadFinished();
	void onLoadFailed();
	void onPageChanged(int previousPage, int newPage);
}
