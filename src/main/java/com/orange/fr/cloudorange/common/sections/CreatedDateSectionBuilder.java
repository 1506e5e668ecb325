/*
 * Reads the created-date column of the current file row for the month grouping in
 * DateSectionBuilder, turning a positive millisecond value into a Calendar in the default time
 * zone.
 */
package com.orange.fr.cloudorange.common.sections;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.SortOrder;

import java.util.Calendar;

public class CreatedDateSectionBuilder extends DateSectionBuilder {

	public CreatedDateSectionBuilder(Cursor cursor, SortOrder sortOrder) {
		super(cursor, sortOrder);
	}

	@Override
	protected Calendar nextDate() {
		Calendar nextFileTime = null;
		
		// When hasRow is false the cursor is past its last row, so no column is read and null is
		// returned.
		if (hasRow) {
			Long timeInMillis = cursor.getLong(FileAttribute.created_date.ordinal());
			// A zero or negative time gives null, which marks the row as having no date.
			if (timeInMillis != null && timeInMillis > 0) {
				nextFileTime = Calendar.getInstance();
				nextFileTime.setTimeInMillis(timeInMillis);
			}
		}
		
		return nextFileTime;
	}

}
