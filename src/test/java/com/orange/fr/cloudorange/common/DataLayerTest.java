/*
 * Exercises the local cache through its DAOs and two content providers registered in setUp. One
 * test inserts folders and files, then reads a folder listing back from CacheProvider in a sort
 * chosen through preferences. One follows an upload row through updates, a failure sweep and a
 * restart. One sends grouped, raw and delete requests through DatabaseProvider's URIs. setUp
 * points the static app context at the current Robolectric application and clears DatabaseHelper's
 * static instance. The helpers at the end build rows with every field the DAOs store.
 */
package com.orange.fr.cloudorange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.database.ContentDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.providers.DatabaseProvider;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The local cache: DAOs write through DatabaseProvider, CacheProvider lists what they wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataLayerTest {

    @Before
    public void setUp() throws Exception {
        // getAppContext, used below for the content resolver, returns this static field, so it
        // must hold this test's application.
        MyCo.appContext = RuntimeEnvironment.getApplication();
        // The helper keeps the database of the previous test's application.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // The field is not public, so reflection sets it to null. That way the next DAO call
        // builds a new helper for the current application.
        helper.set(null, null);
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        // Registering the providers under their authorities lets resolver calls on their URIs
        // reach them. CacheProvider is registered under the app's package name.
        Robolectric.setupContentProvider(CacheProvider.class, "com.orange.fr.cloudorange");
    }

    @Test
    public void folderListingComesBackThroughListFolderUriInTheChosenSort() {
        FolderInfoDao folders = FolderInfoDao.getInstance();
        // Both subfolders are children of "parent". Beta is inserted before Alpha, so the
        // Alpha-then-Beta order in the result comes from sorting, not from insertion.
        folders.insert(folder("parent", "/", "Docs"));
        folders.insert(folder("sub-b", "parent", "Beta"));
        folders.insert(folder("sub-a", "parent", "Alpha"));
        com.orange.fr.cloudorange.common.database.FileDao files = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
        files.saveFile(file("f-mid", "parent", "mid.txt", 20));
        files.saveFile(file("f-small", "parent", "small.txt", 5));
        files.saveFile(file("f-big", "parent", "big.txt", 900));
        // f-elsewhere has the largest size but sits under "other", so its absence from the listing
        // shows the parent filter rather than the sort.
        files.saveFile(file("f-elsewhere", "other", "elsewhere.txt", 1000));

        // The user picked "size, descending" for the tree view.
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        // Sort keys are stored per view. The same UniverseTreeView is passed to
        // applyToCacheProvider below, so it reads these two entries.
        editor.putString(PreferenceKey.Sort, SortManager.getSortPreferenceKey(UniverseView.UniverseTreeView), SortChoice.SIZE.name());
        editor.putString(PreferenceKey.SortOrder, SortManager.getOrderPreferenceKey(UniverseView.UniverseTreeView), SortOrder.Desc.name());
        editor.commit();
        BrowseSettings settings = new BrowseSettings();
        // Both folders and files are requested, which is why the expected list mixes the two
        // kinds.
        settings.setSelectionType(NodeKind.Both);
        // This runs after commit, so the stored SIZE and Desc choice is what gets applied to
        // settings.
        SortManager.applyToCacheProvider(settings, UniverseView.UniverseTreeView);

        // The path is the universe name followed by the parent id, here "MY_DISK/parent".
        Uri uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, Universe.MY_DISK.name() + "/parent");
        // The sort and selection reach the provider as selectionArgs produced by
        // settings.toParameters().
        Cursor cursor = MyCo.getAppContext().getContentResolver().query(uri, null, null, settings.toParameters(), null);

        List<String> ids = new ArrayList<>();
        List<String> types = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are read by FileAttribute ordinal, so the cursor's column order must follow
            // that enum's declaration order.
            ids.add(cursor.getString(FileAttribute._id.ordinal()));
            types.add(cursor.getString(FileAttribute.cursorType.ordinal()));
        }
        cursor.close();
        // Folders first, by name (ascending unless the sort is by name), then files by size, largest first.
        assertEquals(Arrays.asList("sub-a", "sub-b", "f-big", "f-mid", "f-small"), ids);
        // The type column holds the ListItemType ordinal as text, so the expected values are built
        // the same way.
        String folderType = String.valueOf(ListItemType.MyCoFolder.ordinal());
        String fileType = String.valueOf(ListItemType.MyCoFile.ordinal());
        assertEquals(Arrays.asList(folderType, folderType, fileType, fileType, fileType), types);
    }

    @Test
    public void transferRowFollowsTheProgressRecordedByTheDao() {
        // Two classes share the name FileTransferDao. The one from the database package is the DAO
        // that runs queries; the imported one is the row object it stores.
        com.orange.fr.cloudorange.common.database.FileTransferDao transfers = new com.orange.fr.cloudorange.common.database.FileTransferDao();
        FileTransferDao done = transfer("done.jpg", SyncStatus.Waiting);
        FileTransferDao pending = transfer("pending.jpg", SyncStatus.Waiting);
        transfers.insert(done);
        transfers.insert(pending);

        done.setStatus(SyncStatus.InProgress);
        done.setSizeToTransfer(40);
        // updateFile returns the number of rows changed: one, the done row.
        assertEquals(1, transfers.updateFile(done));
        assertEquals(SyncStatus.InProgress, transfers.getById(done.getId()).getStatus());
        assertEquals(40, transfers.getById(done.getId()).getSizeToTransfer());

        done.setStatus(SyncStatus.Success);
        // done is set to Success before the sweep, so markFinished must leave it as it is.
        transfers.updateFile(done);
        // The thread stops on a network error: every row of the action not yet done fails, the done one stays.
        assertEquals(1, transfers.markFinished(TransferCategory.Upload, SyncStatus.Failed, TransferError.NetworkInterrupted, 7L));
        // Only pending was still unfinished, so it now carries the status, cause and thread id 7
        // passed to markFinished.
        FileTransferDao failed = transfers.getById(pending.getId());
        assertEquals(SyncStatus.Failed, failed.getStatus());
        assertEquals(TransferError.NetworkInterrupted, failed.getFailureCause());
        assertEquals(7L, failed.getThreadId());
        // transfer() set the end date to the epoch, so a time above zero shows that markFinished
        // stamped it.
        assertTrue(failed.getEndDate().getTime() > 0);
        assertEquals(SyncStatus.Success, transfers.getById(done.getId()).getStatus());
        assertTrue(transfers.hasFailedAction(TransferCategory.Upload));

        // A restart puts the failed row back in the queue, marked as restarted.
        transfers.resetByAction(TransferCategory.Upload);
        FileTransferDao restarted = transfers.getById(pending.getId());
        // resetByAction moves the failed row back to Waiting and clears its cause.
        assertEquals(SyncStatus.Waiting, restarted.getStatus());
        assertEquals(TransferError.None, restarted.getFailureCause());
        // isStarted being true is the restarted mark; the finished Success row is checked next to
        // stay untouched.
        assertTrue(restarted.isStarted());
        assertEquals(SyncStatus.Success, transfers.getById(done.getId()).getStatus());
    }

    @Test
    public void databaseProviderServesTheQueryOfAContentDao() {
        // The DAOs of the service processes reach the database only through the provider's URI.
        com.orange.fr.cloudorange.common.database.FileTransferDao transfers = new com.orange.fr.cloudorange.common.database.FileTransferDao();
        // insertAll returns the number of rows written. Two Waiting rows and one Success row give
        // the grouping below its expected answer.
        assertEquals(3, transfers.insertAll(Arrays.asList(transfer("a", SyncStatus.Waiting), transfer("b", SyncStatus.Waiting),
                transfer("c", SyncStatus.Success))));

        // Table, group by and limit travel in the URI path.
        Cursor grouped = new ContentDao().queryWithLimit("fileTransfert", new String[]{"fileTransfert_status", "count(*)"}, null, null,
                "fileTransfert_status", null, "count(*) desc", "1");
        // Grouping by status, ordering by count descending and limiting to 1 keeps the most common
        // status: Waiting, with 2 rows.
        assertEquals(1, grouped.getCount());
        grouped.moveToFirst();
        assertEquals(SyncStatus.Waiting.name(), grouped.getString(0));
        assertEquals(2, grouped.getInt(1));
        grouped.close();

        // A raw statement goes to the provider's base URI.
        Cursor raw = new ContentDao().queryRoot("select fileTransfert_name from fileTransfert where fileTransfert_status = ?", new String[]{SyncStatus.Success.name()});
        // Only row "c" was inserted with Success, so the raw select returns it alone.
        assertTrue(raw.moveToFirst());
        assertEquals("c", raw.getString(0));
        raw.close();

        ContentResolver resolver = MyCo.getAppContext().getContentResolver();
        assertEquals(3, transfers.count());
        // Deleting through the "table/fileTransfert" path with no selection returns the rows
        // removed: all 3.
        assertEquals(3, resolver.delete(Uri.withAppendedPath(DatabaseProvider.contentUri, "table/fileTransfert"), null, null));
        assertEquals(0, transfers.count());
    }

    private static FolderDao folder(String id, String parentId, String name) {
        // The folder uses MY_DISK, the universe named in the listing URI; its path and external id
        // are both "/" plus the name.
        FolderDao folder = new FolderDao("/" + name, id, name, 0L, parentId, Universe.MY_DISK);
        folder.setExternalId("/" + name);
        return folder;
    }

    /** As the folder updater stores a file listed by the server. */
    private static FileDao file(String id, String parentId, String name, long size) {
        FileDto listed = new FileDto(name, "/Docs", id, MediaType.Document, size, 0L, false, "");
        // parentId is set on the DTO before FileDao is built from it, so the saved row lands under
        // the given parent.
        listed.parentId = parentId;
        return new FileDao(listed);
    }

    /**
     * Builds an upload row of 100 bytes in PHOTO with the given status, no stage, no failure
     * cause, and an end date at the epoch.
     */
    private static FileTransferDao transfer(String name, SyncStatus status) {
        FileTransferDao transfer = new FileTransferDao();
        transfer.setAction(TransferCategory.Upload);
        transfer.setName(name);
        transfer.setUri("content://media/" + name);
        transfer.setUniverse(Universe.PHOTO);
        transfer.setStatus(status);
        transfer.setStage(UploadStatus.None);
        transfer.setFailureCause(TransferError.None);
        transfer.setEndDate(new Date(0));
        transfer.setAddDate(new Date());
        transfer.setSource(Backend.CLOUD);
        transfer.setSize(100);
        return transfer;
    }
}
