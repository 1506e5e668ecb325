/*
 * Directory-listing filter that keeps entries not starting with a dot when they are directories or
 * files whose type CloudUtils reports as "DOC", so document browsing can still open folders.
 */
package com.orange.fr.cloudorange.common.providers;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.File;
import java.io.FilenameFilter;

final class DocumentFileFilter implements FilenameFilter
{

  @Override
  public boolean accept(File file, String name)
  {
    File filePath = new File(file, name);
    String filePathExtension = CloudUtils.getFileTypeFromFile(filePath, MyCo.getAppContext());
    
    return (!name.startsWith(".") && (filePathExtension.equals("DOC") || filePath.isDirectory()));
  }

}
