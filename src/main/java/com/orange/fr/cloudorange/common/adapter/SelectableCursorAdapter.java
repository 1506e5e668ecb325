/*
 * Shared base for cursor-backed lists with checkbox selection. It stores the selection mode, the
 * pending action and the host universe that subclasses consult when binding rows. A map of
 * replacement FileDto objects, keyed by item id, overrides the cursor values for those items in
 * getItem and getReplacement. changeCursor clears the replacements, while replaceCursor with false
 * keeps them across a data refresh.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.Universe;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectableCursorAdapter extends CursorAdapter implements SelectionSettings {
	protected CheckboxMode selectionMode = CheckboxMode.NO_CHECKBOX;
	protected FileAction selectionType = FileAction.NONE;
	protected Universe host;
	protected boolean checkable;
	/**
	 * Entries stay until the cursor is changed with clearing enabled; a later replaceItem with the
	 * same id overwrites the earlier entry.
	 */
	private Map<String, FileDto> replacements = new HashMap<String, FileDto>();

	public SelectableCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	public abstract void release();

	public void replaceItem(FileDto f) {
		replacements.put(f.getId(), f);
	}

	public CloudItem getReplacement(CloudItem data) {
		if (replacements.containsKey(data.getId())) {
			return replacements.get(data.getId());
		} else {
			return data;
		}
	}

	@Override
	public CheckboxMode getSelectionMode() {
		return selectionMode;
	}

	@Override
	public void setSelectionMode(CheckboxMode selectionMode) {
		this.selectionMode = selectionMode;
	}

	@Override
	public FileAction getSelectionType() {
		return selectionType;
	}

	@Override
	public void setSelectionType(FileAction selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		if (position < getCount()) {
			// CursorAdapter returns its cursor moved to position. It is converted to a CloudItem,
			// and when that conversion gives null the cursor itself is returned.
			result = super.getItem(position);
			if (result instanceof Cursor) {
				CloudItem cloudData = CloudItem.fromCursor((Cursor) super.getItem(position));
				if (cloudData == null) {
					result = super.getItem(position);
				} else {
					result = getReplacement(cloudData);
				}

			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		Object it = getItem(position);
		CloudItem d = null;
		if (it instanceof CloudItem) {
			d = (CloudItem) it;
		}
		if (d != null) {
			// Uses the hash of the item id string, so a row keeps its id across cursor refreshes;
			// two different ids with equal hashes give the same row id.
			id = d.getId().hashCode();
		} else if (it != null) {
			id = it.hashCode();
		}
		return id;
	}

	protected boolean isMultiContent() {
		// Subclasses use this to decide which folders stay selectable for these three actions.
		return selectionType == FileAction.FACEBOOK
				|| selectionType == FileAction.SMS_MULTI_CONTENT
				|| selectionType == FileAction.MAIL_MULTI_CONTENT;
	}

	@Override
	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		replaceCursor(cursor, true);
	}

	/**
	 * Replace current cursor data and deletes previous cursor if necessary.
	 * 
	 * @param cursor
	 *            The new cursor to be used
	 * @param clearReplacements
	 *            clear old replacement if necessary
	 */
	public void replaceCursor(Cursor cursor, boolean clearReplacements) {
		if (clearReplacements) {
			replacements.clear();
		}
		super.changeCursor(cursor);
	}
}
