package com.orange.fr.cloudorange.common.sections;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Groups name-sorted file rows under one section per initial A-Z. Names not starting with a letter A-Z
 * go under "#" before or after the letters.
 */
public class NameSectionBuilder extends SectionBuilder {

	public NameSectionBuilder(Cursor cursor, SortOrder sortOrder) {
		super(cursor, sortOrder);
	}

	@Override
	protected List<String[]> buildSections() {
		List<String[]> sectionsList = new ArrayList<String[]>();
		int position = position();
		boolean updated = false;
		char letter = firstLetter(cursor.getString(FileAttribute.name.ordinal()));
		String[] section = null;
		
		while (!Character.isLetter(letter) && hasRow) {
			updated = true;
			letter = firstLetter(readName());
		}
		
		if (updated) {
			section = new String[2];
			section[0] = String.valueOf(position);
			section[1] = "#";
			sectionsList.add(section);
		}
		
		if (sortOrder == SortOrder.Asc) {
			// Each letter takes only consecutive rows, so the cursor must already be sorted in
			// this order.
			for (char i = 'A'; i <= 'Z'; i++) {
				position = position();
				updated = false;
				// No hasRow check is needed: past the end, readName gives null, firstLetter gives
				// 0, and 0 never equals a letter.
				while (letter == i) {
					updated = true;
					letter = firstLetter(readName());
				}
				if (updated) {
					section = new String[2];
					section[0] = String.valueOf(position);
					section[1] = String.valueOf(i);
					sectionsList.add(section);
				}
			}
		} else if (sortOrder == SortOrder.Desc) {
			for (char i = 'Z'; i >= 'A'; i--) {
				position = position();
				updated = false;
				while (letter == i && hasRow) {
					updated = true;
					letter = firstLetter(readName());
				}
				if (updated) {
					section = new String[2];
					section[0] = String.valueOf(position);
					section[1] = String.valueOf(i);
					sectionsList.add(section);
				}
			}
		}

		// Trailing names that do not start with a letter
		position = position();
		updated = false;
		while (!Character.isLetter(letter) && hasRow) {
			updated = true;
			letter = firstLetter(readName());
		}
		
		if (updated) {
			section = new String[2];
			section[0] = String.valueOf(position);
			section[1] = "#";
			sectionsList.add(section);
		}
		
		return sectionsList;
	}
	
	private char firstLetter(String name) {
		// 0 stands for a null or empty name; it is not a letter, so such names land in a "#"
		// section.
		char letter = 0;
		if (name != null && name.length() != 0) {
			// Only A-Z have a letter section. Other initials (accented, non-Latin) sort after 'z'
			// in the nocase file_name order and go under "#" with the non-letters.
			letter = name.toUpperCase(Locale.FRENCH).charAt(0);
			if (letter >= 0x80) {
				letter = '#';
			}
		}
		return letter;
	}

}
