/*
 * Connects an adapter to the pager: a data change and an invalidation are each logged and then
 * handled the same way, by asking the pager to rebuild its sub-views.
 */
package com.orange.fr.cloudorange.common.views;

import android.database.DataSetObserver;

class PagerDataObserver extends DataSetObserver {
	final HorizontalPagerData pager;

	PagerDataObserver(HorizontalPagerData horizontalPagerData) {
		pager = horizontalPagerData;
	}

	@Override
	public void onChanged() {
		HorizontalPagerData.logger.debug("dataSetObserver.onChanged", "Datasource has changed, update views");
		pager.refreshSubViews();
	}
	
	@Override
	public void onInvalidated() {
		HorizontalPagerData.logger.debug("dataSetObserver.onInvalidated", "Datasource has invalidated, update views");
		pager.refreshSubViews();
	}
}
