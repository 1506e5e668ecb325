package com.orange.fr.cloudorange.common.support;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The disk gallery's multi-select, fed as MSGalleryActivity feeds it: rows listed by
 * MediaItemProvider from a real folder, a file row's click checks or unchecks that file, and the
 * menu's "select all" / "unselect all" go through checkPath / uncheckPath with the folder's path
 * (trailing "/" trimmed, as updateSelection does).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectManagerTest {

    /**
     * JUnit makes a new root before each test and deletes it after, so the listings see only the
     * files made here.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * An absolute path with no trailing slash, the form that checkPath and uncheckPath are given.
     */
    private String dcim;
    private MediaItem folder;
    private MediaItem a;
    private MediaItem b;
    private MultiSelectManager manager;

    @Before
    public void listTheFolder() throws Exception {
        File dir = storage.newFolder("DCIM");
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "b.jpg").createNewFile();
        dcim = dir.getAbsolutePath();
        // The root holds only DCIM, so its listing's first row is that folder; both listings are
        // asked for with a trailing slash.
        folder = MediaItemProvider.getInstance().getItems(MediaFilter.All, storage.getRoot().getAbsolutePath() + "/", null).get(0);
        List<MediaItem> rows = MediaItemProvider.getInstance().getItems(MediaFilter.All, dcim + "/", null);
        // The rows are taken by index, which assumes the listing puts a.jpg before b.jpg.
        a = rows.get(0);
        b = rows.get(1);
        // Starts with nothing selected; the last test shows that true as the second argument
        // starts with every photo selected instead.
        manager = new MultiSelectManager(MediaFilter.All, false, true);
        manager.setUriPrefix("P");
    }

    private void assertStates(CheckState folderState, CheckState aState, CheckState bState) {
        assertEquals(folderState, manager.getCheckState(folder));
        assertEquals(aState, manager.getCheckState(a));
        assertEquals(bState, manager.getCheckState(b));
    }

    /** The files the validation hands to the transfer manager. */
    private String transfers() {
        // Names are joined by spaces and the trailing space is trimmed, so with no transfers the
        // result is "".
        StringBuilder names = new StringBuilder();
        for (FileTransferDao transfer : manager.getTransfers()) {
            names.append(transfer.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void filesAreCheckedAndUncheckedOneByOne() {
        assertStates(CheckState.UNCHECKED, CheckState.UNCHECKED, CheckState.UNCHECKED);
        manager.checkItem(a);
        // One of the two files ticked leaves the folder undetermined; ticking the second makes it
        // checked.
        assertStates(CheckState.UNDETERMINATED, CheckState.CHECKED, CheckState.UNCHECKED);
        manager.checkItem(b);
        assertStates(CheckState.CHECKED, CheckState.CHECKED, CheckState.CHECKED);
        assertEquals("a.jpg b.jpg", transfers());

        manager.uncheckItem(a);
        assertStates(CheckState.UNDETERMINATED, CheckState.UNCHECKED, CheckState.CHECKED);
        assertEquals("b.jpg", transfers());
    }

    @Test
    public void selectAllChecksTheFolderUntilAFileIsUncheckedOrAllIsUnselected() {
        manager.checkPath(dcim);
        assertStates(CheckState.CHECKED, CheckState.CHECKED, CheckState.CHECKED);
        assertEquals("a.jpg b.jpg", transfers());

        // Unticking one file of a folder selected as a whole sets the folder back to undetermined
        // and drops only that file's transfer.
        manager.uncheckItem(a);
        assertStates(CheckState.UNDETERMINATED, CheckState.UNCHECKED, CheckState.CHECKED);
        assertEquals("b.jpg", transfers());

        // Unselecting the folder also clears b, which was still checked on its own.
        manager.uncheckPath(dcim);
        assertStates(CheckState.UNCHECKED, CheckState.UNCHECKED, CheckState.UNCHECKED);
        assertEquals("", transfers());
    }

    /**
     * The all-selected start that the one-time upload of existing photos builds its transfers
     * from, and select all at the album root (checkPath(null), as updateSelection sends it there)
     * followed by unchecking one row of the flat gallery.
     */
    @Test
    public void selectAllAtTheMediaRootSelectsEveryPhotoButTheUncheckedOnes() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        manager = new MultiSelectManager(MediaFilter.Photo, true, false);
        manager.setUriPrefix("P");
        // Built with the second argument true, the manager's transfers already hold every photo of
        // both buckets before any click.
        assertEquals("b.jpg a.jpg c.jpg", transfers());

        manager = new MultiSelectManager(MediaFilter.Photo, false, true);
        manager.setUriPrefix("P");
        // A null path stands for the album root, so select all reaches all three photos across
        // both buckets.
        manager.checkPath(null);
        assertEquals("b.jpg a.jpg c.jpg", transfers());
        List<MediaItem> rows = MediaItemProvider.getInstance().getAlbumItems(MediaFilter.Photo, null);
        // Checked first, so the uncheck below is sure to hit b.jpg.
        assertEquals("b.jpg", rows.get(1).getName());
        manager.uncheckItem(rows.get(1));
        assertEquals("a.jpg c.jpg", transfers());
    }

    /** The photo table of the device's media store: two photos in one bucket, one in another. */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, which lives as long as the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
                    + " _display_name TEXT, _data TEXT, orientation INTEGER, _size INTEGER, date_added INTEGER, datetaken INTEGER)");
            // Bucket 10 holds a.jpg and b.jpg, and bucket 20 holds c.jpg.
            db.execSQL("INSERT INTO images VALUES (1, '10', 'Camera', 'a.jpg', '/sdcard/DCIM/Camera/a.jpg', 0, 3, 1, 1),"
                    + " (2, '10', 'Camera', 'b.jpg', '/sdcard/DCIM/Camera/b.jpg', 0, 3, 2, 2),"
                    + " (3, '20', 'Screenshots', 'c.jpg', '/sdcard/Pictures/Screenshots/c.jpg', 0, 3, 3, 3)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is ignored: every query reads the one images table with the caller's
            // projection, selection, arguments and sort order, and with no grouping.
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("images");
            return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider calls change nothing and return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
