package com.orange.fr.cloudorange.common.support;

import static org.junit.Assert.assertEquals;

import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local gallery's multi-select: a file or a whole folder is checked, and single files are
 * unchecked again, as the gallery's click listeners do.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectManagerTest {

    private static FileItem file(String folder, String name) {
        return new FileItem(name, folder + name, name, "file://" + folder + name, 10L, "image/jpeg", null);
    }

    @Test
    public void checkAndUncheckAFile() {
        MultiSelectManager manager = new MultiSelectManager(MediaFilter.All, false, true);
        FileItem photo = file("/sdcard/DCIM/", "a.jpg");

        assertEquals(CheckState.UNCHECKED, manager.getCheckState(photo));
        manager.checkItem(photo);
        assertEquals(CheckState.CHECKED, manager.getCheckState(photo));
        manager.uncheckItem(photo);
        assertEquals(CheckState.UNCHECKED, manager.getCheckState(photo));
    }

    @Test
    public void aCheckedFolderSelectsItsFilesUntilOneIsUnchecked() {
        MultiSelectManager manager = new MultiSelectManager(MediaFilter.All, false, true);
        FolderItem folder = new FolderItem("/sdcard/DCIM/", 2, MediaFilter.All);
        FileItem first = file("/sdcard/DCIM/", "a.jpg");
        FileItem second = file("/sdcard/DCIM/", "b.jpg");

        manager.checkItem(folder);
        assertEquals(CheckState.CHECKED, manager.getCheckState(first));
        assertEquals(CheckState.CHECKED, manager.getCheckState(second));

        manager.uncheckItem(first);
        assertEquals(CheckState.UNCHECKED, manager.getCheckState(first));
        assertEquals(CheckState.CHECKED, manager.getCheckState(second));
    }
}
