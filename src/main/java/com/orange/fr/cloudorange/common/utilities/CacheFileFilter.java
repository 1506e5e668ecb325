/*
 * Filters a directory listing down to cache file names built from a fixed stem, a prefix and a
 * numeric index.
 */
package com.orange.fr.cloudorange.common.utilities;

import java.io.File;
import java.io.FilenameFilter;

@SuppressWarnings("ClassNamePrefixedWithPackageName")
final class CacheFileFilter implements FilenameFilter {

	final String prefix;
	final int index;

	CacheFileFilter(String prefix, int index) {
		this.prefix = prefix;
		this.index = index;
	}

	@Override
	public boolean accept(File file, String filename) {
		// Prefix match: prefix "thumb" with index 1 accepts "cloud_orange_thumb_1.jpg" but not
		// "cloud_orange_thumb_12.jpg".
		String base = "cloud_orange_" + prefix + "_" + index;
		// A name equal to the base with nothing after it also passes, and the directory argument
		// plays no part.
		return filename.startsWith(base) && (filename.length() == base.length() || !Character.isDigit(filename.charAt(base.length())));
	}
}
