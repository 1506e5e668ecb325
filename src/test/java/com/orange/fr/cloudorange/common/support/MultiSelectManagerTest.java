package com.orange.fr.cloudorange.common.support;

import static org.junit.Assert.assertEquals;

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

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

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
        folder = MediaItemProvider.getInstance().getItems(MediaFilter.All, storage.getRoot().getAbsolutePath() + "/", null).get(0);
        List<MediaItem> rows = MediaItemProvider.getInstance().getItems(MediaFilter.All, dcim + "/", null);
        a = rows.get(0);
        b = rows.get(1);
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

        manager.uncheckItem(a);
        assertStates(CheckState.UNDETERMINATED, CheckState.UNCHECKED, CheckState.CHECKED);
        assertEquals("b.jpg", transfers());

        manager.uncheckPath(dcim);
        assertStates(CheckState.UNCHECKED, CheckState.UNCHECKED, CheckState.UNCHECKED);
        assertEquals("", transfers());
    }
}
