/*
 * Listing filter that drops names starting with a dot and accepts everything else, files and
 * directories alike.
 */
package com.orange.fr.cloudorange.common.providers;

import java.io.File;
import java.io.FilenameFilter;

final class HiddenFileFilter implements FilenameFilter
{

    @Override
    public boolean accept(final File file, final String name)
    {
        return !name.startsWith(".");
    }
}
