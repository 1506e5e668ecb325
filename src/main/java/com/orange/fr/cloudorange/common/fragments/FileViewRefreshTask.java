/*
 * A Runnable that rebinds one file item to its view using the fragment's cache mode as read when
 * it runs. When asked, it also invalidates the fragment's list view so the list redraws. A null
 * list view skips only the invalidate.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.views.content.FileView;

class FileViewRefreshTask implements Runnable {

    final FileView view;
    final FileDto item;
    final boolean invalidateList;
	final UniversFragment fragment;

    FileViewRefreshTask(final UniversFragment fragment, final FileView view, final FileDto item, final boolean invalidateList) {
        this.fragment = fragment;
		this.view = view;
        this.item = item;
        this.invalidateList = invalidateList;
    }

    @Override
    public void run() {
        view.bindItem(item, fragment.cacheMode);
        if (invalidateList && fragment.getListView() != null) {
            fragment.getListView().invalidate();
        }
    }
}
