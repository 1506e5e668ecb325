/*
 * Keeps a StickyHeaderAdapter in step with its wrapped adapter. Headers are hidden while the
 * wrapped data is empty or invalidated, then the change is passed on, and any exception from
 * notifying is logged instead of thrown.
 */
package com.orange.fr.cloudorange.ext.astickyheader;

import android.database.DataSetObserver;

class StickyHeaderObserver extends DataSetObserver {
	final StickyHeaderAdapter owner;
	StickyHeaderObserver(StickyHeaderAdapter owner) {
		this.owner = owner;
	}
	@Override
	public void onChanged() {
		owner.headersEnabled = !owner.wrappedAdapter.isEmpty();
		try {
			owner.notifyDataSetChanged();
		} catch (Exception e) {
			PinnedSectionAdapter.logger.error("", "", e);
		}
	}

	@Override
	public void onInvalidated() {
		owner.headersEnabled = false;
		try {
			owner.notifyDataSetInvalidated();
		} catch (Exception e) {
			PinnedSectionAdapter.logger.error("", "", e);
		}
	}

}
