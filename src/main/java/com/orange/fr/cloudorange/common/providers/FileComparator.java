/*
 * Orders File objects for directory listings: entries that are not regular files, such as
 * directories, come first, then regular files, and each group is sorted by name ignoring case.
 */
package com.orange.fr.cloudorange.common.providers;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator
{
    final MediaItemProvider owner;

    FileComparator(MediaItemProvider owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object file1, Object file2)
    {
        return compareFiles((File)file1, (File)file2);
    }

    public int compareFiles(File file1, File file2)
    {
        int result;
        // Same kind on both sides, so the name decides: "b" against "A" compares positive, which
        // puts "A" first.
        if (file1.isFile() == file2.isFile())
            result = file1.getName().compareToIgnoreCase(file2.getName());
        else if (file1.isFile())
            result = 1;
        else
            result = -1;

        return result;
    }
}
