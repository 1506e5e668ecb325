/*
 * Binds each cursor row, read as a CloudItem, to a TrashItemView. Rows get a checkbox and are
 * enabled only when the inherited selection mode is BOTH_FILE_FOLDER.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.views.content.TrashItemView;

/**
 * Manage access to trash item view using a cursor
 */
public class TrashAdapter extends SelectableCursorAdapter
{
    public TrashAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TrashItemView viewToUpdate = (TrashItemView) view;

        CloudItem item = CloudItem.fromCursor(cursor);
        // When fromCursor gives null, setItem is skipped and the view keeps its previous content.
        if(item != null) {
            viewToUpdate.setItem(item);
        }

        if(selectionMode == CheckboxMode.BOTH_FILE_FOLDER) {
            viewToUpdate.showCheckBox();
        }
        else {
            viewToUpdate.hideCheckBox();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new TrashItemView(context);
    }

    @Override
    public void release() {
        // NOTHING TO DO
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // In any other mode every row is disabled, so list clicks on trash rows are ignored.
        return selectionMode == CheckboxMode.BOTH_FILE_FOLDER;
    }

    @Override
    public boolean isEnabled(int position) {
        return selectionMode == CheckboxMode.BOTH_FILE_FOLDER;
    }
}
