/*
 * Holds the cursor, sort order and hasRow flag that subclasses share while walking file rows to
 * build section headers as pairs of start position and label. getSections moves to the first row,
 * skips leading folder rows, and calls buildSections only when it lands on a file row. Subclasses
 * therefore start on a file with hasRow set.
 */
package com.orange.fr.cloudorange.common.sections;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.SortOrder;

import java.util.ArrayList;
import java.util.List;

abstract public class SectionBuilder {

	protected Cursor cursor;
	/**
	 * True while the cursor is on a valid row; every cursor move here and in subclasses updates it
	 * before columns are read.
	 */
	protected boolean hasRow;
	protected SortOrder sortOrder;

	protected SectionBuilder(Cursor cursor, SortOrder sortOrder) {
		this.cursor = cursor;
		this.sortOrder = sortOrder;
	}

	/**
	 * Advances one row and returns its name, or null once the cursor is past the end.
	 */
	public String readName() {
		hasRow = cursor.moveToNext();
		if (hasRow) {
			return cursor.getString(FileAttribute.name.ordinal());
		}
		return null;
	}

	public int position() {
		return cursor.getPosition();
	}

	public List<String[]> getSections() {
		List<String[]> sectionsList = new ArrayList<String[]>();
		
		ListItemType type = null;
		if (cursor.moveToFirst()) {
			hasRow = true;
			// The cursorType column stores a ListItemType ordinal.
			type = ListItemType.values()[cursor.getInt(FileAttribute.cursorType.ordinal())];
		}
		
		// Skip the folders listed before the files
		while (type == ListItemType.MyCoFolder && (hasRow = cursor.moveToNext())) {
			type = ListItemType.values()[cursor.getInt(FileAttribute.cursorType.ordinal())];
		}

		// An empty cursor, folder-only rows, or a first non-folder row that is not a file gives an
		// empty list.
		if (hasRow && type == ListItemType.MyCoFile) {
			sectionsList = buildSections();
		}
		
		return sectionsList;
	}
	
	abstract protected List<String[]> buildSections();

}
