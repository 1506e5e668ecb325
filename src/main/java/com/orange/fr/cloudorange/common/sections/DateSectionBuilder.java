/*
 * Walks date-sorted file rows on the shared cursor and emits one section per calendar month that
 * has rows, each as a pair of start position and label. Rows with no date at the start or end are
 * gathered into an unknown-date section instead. Subclasses choose the date column through
 * nextDate, which reads only the current row. buildSections moves the cursor itself, keeping a
 * tracked month that steps down for descending order or up otherwise.
 */
package com.orange.fr.cloudorange.common.sections;

import android.database.Cursor;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.SortOrder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

abstract public class DateSectionBuilder extends SectionBuilder {

	/**
	 * Month (0-11) of the period being scanned, set from the first dated row and moved by one
	 * month per outer pass; the locals of the same name in buildSections hold today's month
	 * instead.
	 */
	private int currentMonth;
	private int currentYear;

	public DateSectionBuilder(Cursor cursor, SortOrder sortOrder) {
		super(cursor, sortOrder);
	}

	@Override
	protected List<String[]> buildSections() {
		List<String[]> sectionsList = new ArrayList<String[]>();

		int position = position();
		Calendar calendar = Calendar.getInstance();
		// Today's month and year bound the scan in shouldContinue and decide which period gets the
		// zero label.
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		int endPeriodMonth = -1;
		int endPeriodYear = 1970;
		boolean updated = false;

		// Consumes leading undated rows, leaving the cursor on the first dated row or past the
		// end.
		String[] unknown = unknownSection();
		if (unknown != null) {
			sectionsList.add(unknown);
		}

		Calendar nextDate = nextDate();
		if (nextDate != null) {
			this.currentMonth = nextDate.get(Calendar.MONTH);
			this.currentYear = nextDate.get(Calendar.YEAR);
		}

		while (hasRow && shouldContinue(currentMonth, currentYear)) {
			updated = false;

			nextDate = nextDate();
			if (nextDate != null) {
				endPeriodMonth = nextDate.get(Calendar.MONTH);
				endPeriodYear = nextDate.get(Calendar.YEAR);
			}

			// Consumes consecutive rows in the tracked month, stopping at an undated row, a row in
			// another month, or the end. If the next row is in a later period, such as January
			// while March is tracked in descending order, the March and February passes consume
			// nothing and add no section.
			while (this.currentMonth == endPeriodMonth && this.currentYear == endPeriodYear && hasRow) {
				updated = true;
				hasRow = cursor.moveToNext();
				nextDate = nextDate();
				if (nextDate == null) {
					break;
				}

				endPeriodMonth = nextDate.get(Calendar.MONTH);
				endPeriodYear = nextDate.get(Calendar.YEAR);
			}

			// Add a section
			if (updated) {
				// Across different years diffMonth stays 1, so only the same month of the current
				// year gets the zero label.
				int diffMonth = 1;
				if (currentYear == this.currentYear) {
					diffMonth = currentMonth - this.currentMonth;
				}

				String sectionName = "";
				if (diffMonth == 0) {
					sectionName = MyCo.getAppContext().getResources()
							.getString(R.string.monthSections_zero);
				} else {
					// Other months are labelled with text such as "March 2023", using the default
					// locale's month name.
					sectionName = MyCo
							.getAppContext()
							.getResources()
							.getString(
									R.string.monthSections,
									formatMonth(this.currentMonth) + " "
											+ this.currentYear);
				}

				String[] section = new String[2];
				// The first element is the cursor position of the section's first row, as a
				// string.
				section[0] = String.valueOf(position);
				section[1] = sectionName;
				sectionsList.add(section);
			}

			// The next section starts where this pass stopped consuming.
			position = position();

			// Descending order steps from January (0) of year Y to December (11) of Y-1; ascending
			// order steps from December to January of the next year.
			if (sortOrder == SortOrder.Desc) {
				if (this.currentMonth == 0) {
					this.currentYear--;
					this.currentMonth = 11;
				} else {
					this.currentMonth--;
				}
			} else {
				if (this.currentMonth == 11) {
					this.currentYear++;
					this.currentMonth = 0;
				} else {
					this.currentMonth++;
				}
			}
		}

		// Undated rows left after the dated ones form a trailing unknown-date section.
		unknown = unknownSection();
		if (unknown != null) {
			sectionsList.add(unknown);
		}

		return sectionsList;
	}

	protected abstract Calendar nextDate();

	/**
	 * Continues while the tracked month is not after today's month or the tracked year is not
	 * after today's year; descending order also stops once the tracked year falls to 1970.
	 */
	private boolean shouldContinue(int currentMonth, int currentYear) {
		boolean doContinue = true;
		if (sortOrder == SortOrder.Desc) {
			doContinue = (this.currentMonth <= currentMonth || this.currentYear <= currentYear) && this.currentYear > 1970;
		} else {
			doContinue = this.currentMonth <= currentMonth || this.currentYear <= currentYear;
		}
		return doContinue;
	}

	/**
	 * Returns null without moving the cursor when the current row has a date or no row is left.
	 */
	private String[] unknownSection() {
		boolean updated = false;
		Calendar nextFileTime = nextDate();
		int position = position();
		while (nextFileTime == null && hasRow) {
			updated = true;
			hasRow = cursor.moveToNext();
			nextFileTime = nextDate();
		}

		if (updated) {
			String unknown = MyCo.getAppContext().getResources().getString(R.string.unknownDateSection);
			String[] section = new String[2];
			section[0] = String.valueOf(position);
			section[1] = unknown;
			return section;
		}

		return null;
	}

	/**
	 * month is 0-11 as given by Calendar.MONTH; the first character is upper-cased.
	 */
	public String formatMonth(int month) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] monthStr = dfs.getMonths();
		char[] mmm = monthStr[month].trim().toCharArray();
		mmm[0] = Character.toUpperCase(mmm[0]);
		return new String(mmm);
	}

}
