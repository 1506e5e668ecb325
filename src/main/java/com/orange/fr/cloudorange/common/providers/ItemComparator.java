/*
 * Sort order for MediaItem lists, used after photo and video results are merged. Folders are
 * compared by case-sensitive name, and files by date taken, with undated files after dated ones.
 */
package com.orange.fr.cloudorange.common.providers;

import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;

import java.util.Comparator;
import java.util.Date;

class ItemComparator implements Comparator
{
    final MediaItemProvider owner;

    ItemComparator(MediaItemProvider owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object item1, Object item2)
    {
        return compareItems((MediaItem)item1, (MediaItem)item2);
    }

    // Folders come before files and are sorted by name; files are sorted from newest to oldest
    public int compareItems(MediaItem item1, MediaItem item2)
    {
        // Starting at -1 covers the cases the branches below leave unassigned: a folder against a
        // file, and a dated file against an undated one, both of which put item1 first.
        int result = -1;
        String name1 = item1.getName();
        String name2 = item2.getName();
        if (item1 instanceof FolderItem) {
            if (!(item2 instanceof FileItem))
                result = name1.compareTo(name2);
        }
        else if (item2 instanceof FileItem) {
            Date date1 = ((FileItem) item1).getDateTaken();
            Date date2 = ((FileItem) item2).getDateTaken();
            if (date1 == null) {
                if (date2 == null)
                    result = name1.compareTo(name2);
                else
                    result = 1;
            }
            else if (date2 != null) {
                // Arguments are reversed so the later date sorts first.
                result = date2.compareTo(date1);
            }
        }
        else {
            // item1 is a file and item2 is not, so the file goes after the folder.
            result = 1;
        }
        return result;
    }
}
