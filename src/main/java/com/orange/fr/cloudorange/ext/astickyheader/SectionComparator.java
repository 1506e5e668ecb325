/*
 * Orders sticky-header sections by ascending wrapped-adapter position so headers can be numbered
 * in display order. Equal positions compare as 0, and because Arrays.sort on objects is stable,
 * such sections keep their input order.
 */
package com.orange.fr.cloudorange.ext.astickyheader;

import java.util.Comparator;

class SectionComparator implements Comparator {
    final StickyHeaderAdapter owner;
    SectionComparator(StickyHeaderAdapter owner) {
        this.owner = owner;
    }
    @Override
	public int compare(Object lhs, Object rhs) {
		return compareSections((StickyHeaderAdapter.Section) lhs, (StickyHeaderAdapter.Section) rhs);
	}

	public int compareSections(StickyHeaderAdapter.Section section, StickyHeaderAdapter.Section section2) {
		return section.wrappedPosition == section2.wrappedPosition ? 0 : section.wrappedPosition < section2.wrappedPosition ? -1 : 1;
	}
}
