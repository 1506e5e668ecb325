/*
 * Builds creation-date sections for six files with CreatedDateSectionBuilder, wraps the file names
 * in a SectionedListAdapter with those sections, and lays out a PinnedSectionListView over it. The
 * adapter puts a header row before each section, so a list position and a file position differ by
 * the number of headers above. The checks trace that mapping, and which header the list pins at
 * the top and after a scroll.
 */
package com.orange.fr.cloudorange.ext.astickyheader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ArrayAdapter;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.sections.CreatedDateSectionBuilder;
import com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A list of files sorted by creation date, newest first, gets one section a month and one for the
 * undated files; the list pins the header of the section its top row belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class DatedSectionPinningTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    /**
     * One column per FileAttribute, named after it and placed at its ordinal, so a column's index
     * equals the attribute's ordinal. Each row sets only the type, the name (file0, file1, ...)
     * and the creation date; the other columns stay null.
     */
    private static MatrixCursor files(long... createdDates) {
        String[] columns = new String[FileAttribute.values().length];
        for (FileAttribute attribute : FileAttribute.values()) {
            columns[attribute.ordinal()] = attribute.name();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        int i = 0;
        for (long created : createdDates) {
            Object[] row = new Object[columns.length];
            row[FileAttribute.cursorType.ordinal()] = ListItemType.MyCoFile.ordinal();
            row[FileAttribute.name.ordinal()] = "file" + i++;
            row[FileAttribute.created_date.ordinal()] = created;
            cursor.addRow(row);
        }
        return cursor;
    }

    @Test
    public void sectionsFollowMonthsAndTheTopRowPinsItsHeader() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar thisMonth = Calendar.getInstance();
        // Day 15 keeps the dates in their months: two days back stays in the same month, and every
        // month has a 15th, where the 31st could roll over.
        thisMonth.set(Calendar.DAY_OF_MONTH, 15);
        Calendar lastMonth = (Calendar) thisMonth.clone();
        lastMonth.add(Calendar.MONTH, -1);
        long now = thisMonth.getTimeInMillis();
        long before = lastMonth.getTimeInMillis();

        // Two files this month, three last month, one with no date.
        List<String[]> rows = new CreatedDateSectionBuilder(
                files(now, now - DAY, before, before - DAY, before - 2 * DAY, 0L), SortOrder.Desc).getSections();

        // Each row holds a start index and a title: files 0 and 1 are this month, files 2 to 4
        // last month, and file 5 is undated.
        assertEquals(3, rows.size());
        assertEquals("0", rows.get(0)[0]);
        assertEquals(context.getString(R.string.monthSections_zero), rows.get(0)[1]);
        assertEquals("2", rows.get(1)[0]);
        assertEquals("5", rows.get(2)[0]);
        assertEquals(context.getString(R.string.unknownDateSection), rows.get(2)[1]);

        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            names.add("file" + i);
        }
        SectionedListAdapter adapter = new SectionedListAdapter(context,
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names),
                android.R.layout.simple_list_item_1, android.R.id.text1);
        List<StickyHeaderAdapter.Section> sections = new ArrayList<StickyHeaderAdapter.Section>();
        for (String[] row : rows) {
            // A Section's first argument is the file index where the section starts, parsed from
            // the row.
            sections.add(new StickyHeaderAdapter.Section(Integer.valueOf(row[0]), row[1]));
        }
        adapter.setSections(sections.toArray(new StickyHeaderAdapter.Section[0]));

        // Headers at list positions 0, 3 and 7; the rows in between map back to the files.
        assertEquals(9, adapter.getCount());
        // Each header sits at its start index plus the headers above it: 0+0, 2+1 and 5+2. Six
        // files and three headers give nine rows.
        assertTrue(adapter.isHeaderPosition(0) && adapter.isHeaderPosition(3) && adapter.isHeaderPosition(7));
        // List row 4 has two headers above it, so it shows file 2; likewise file 3 shifts by two,
        // to row 5.
        assertEquals(2, adapter.getWrappedPosition(4));
        assertEquals(5, adapter.getListPosition(3));

        PinnedSectionListView list = new PinnedSectionListView(context);
        list.setAdapter(adapter);
        layout(list);
        // Laid out at the top, the first row is this month's header, so that header is pinned.
        assertEquals(0, list.getPinnedPosition());

        // Scrolled into last month's files (the list stops where its end fills the view): last
        // month's header is pinned.
        list.setSelection(5);
        layout(list);
        // Any first row from 4 to 6 lies in last month's section, whose header is at 3.
        assertTrue(list.getFirstVisiblePosition() > 3 && list.getFirstVisiblePosition() < 7);
        assertEquals(3, list.getPinnedPosition());
    }

    /**
     * Measuring and laying out at a fixed 480 by 200 pixels makes the list create its rows. This
     * is needed again after setSelection, which takes effect only on the next layout.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 200);
    }
}
