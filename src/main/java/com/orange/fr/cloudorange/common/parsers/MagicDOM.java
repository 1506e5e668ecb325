/*
 * init holds one info name/value pair and one magic block. magic lists archives, and each archive
 * has a path, a timestamp and a list of file entries whose text sits in __content.
 */
package com.orange.fr.cloudorange.common.parsers;

import java.util.ArrayList;

/**
 * <p>
 * Mapping classes for the "init" XML document (info and magic archives)
 * </p>
 * 
 */
@SuppressWarnings("javadoc")
public class MagicDOM {
	
	public static class value {
		public String __content;
	}
	
	public static class name {
		public String __content;
	}
	
	public static class info {
		public name name;
		public value value;
	}
	
	public static class file {
		public String __content;
	}
	
	/**
	 * The timestamp is kept as a raw string.
	 */
	public static class archive {
		public String path;
		public String timestamp;
		public ArrayList<file> file;
		
		public archive() {
			this.file = new ArrayList<file>();
		}
	}
	
	public static class magic {
		public ArrayList<archive> archive;
		
		public magic() {
			this.archive = new ArrayList<archive>();
		}
	}
	
	public static class init {
		public info info;
		public magic magic;
	}
}
