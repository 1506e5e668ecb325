/*
 * Listing filter that accepts only regular files whose names do not start with a dot, and rejects
 * directories.
 */
package com.orange.fr.cloudorange.common.providers;

import java.io.File;
import java.io.FilenameFilter;

  final class FileOnlyFilter implements FilenameFilter
  {
      @Override
      public boolean accept(final File file, final String name)
      {
          File filePath = new File(file, name);
          return (!name.startsWith(".") && filePath.isFile());
      }
  }
