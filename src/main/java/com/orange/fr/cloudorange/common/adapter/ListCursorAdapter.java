/*
 * Creates list-style row views for the file cursor, while FileGridAdapter keeps construction,
 * binding and selection. Only newView is replaced, and it picks a view class from each row's item
 * type.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.views.content.FileListView;
import com.orange.fr.cloudorange.common.views.content.FolderListView;

/**
 * List counterpart of FileGridAdapter: the same rows, binding and selection rules, shown as list
 * rows.
 */
public class ListCursorAdapter extends FileGridAdapter {

	public ListCursorAdapter(Context context, Cursor c, int flags, Universe host, ViewType fileActions) {
		super(context, c, flags, host, fileActions);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The cursorType column holds a ListItemType ordinal, so a value of 1 selects the second
		// constant; a value outside the enum's range throws instead of reaching default.
		switch (ListItemType.values()[cursor.getInt(FileAttribute.cursorType.ordinal())]) {
		case MyCoFolder:
			return new FolderListView(context, host);
		case MyCoFile:
			return new FileListView(context, host, fileActions);
		// The more-result rows reuse the grid's button and progress layouts, inflated without a
		// parent.
		case MoreResult:
			return View.inflate(context, R.layout.view_grid_more_result_button, null);
		case MoreResultInProgress:
			return View.inflate(context, R.layout.view_grid_more_result_progress, null);
		default:
			return null;
		}
	}
}
