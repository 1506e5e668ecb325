package com.orange.fr.cloudorange.common.providers;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator
{
    final MediaItemProvider owner;

    FileComparator(MediaItemProvider paramMediaItemProvider)
    {
        this.owner = paramMediaItemProvider;
    }

    @Override
    public int compare(Object paramObject1, Object paramObject2)
    {
        return compareFiles((File)paramObject1, (File)paramObject2);
    }

    /**
     * Directories come before files, and each group is sorted by name ignoring case. A path that
     * does not exist is not a file, so it sorts with the directories.
     */
    public int compareFiles(File paramFile1, File paramFile2)
    {
        int i;
        if (paramFile1.isFile() == paramFile2.isFile())
            i = paramFile1.getName().compareToIgnoreCase(paramFile2.getName());
        else if (paramFile1.isFile())
            i = 1;
        else
            i = -1;

        return i;
    }
}
