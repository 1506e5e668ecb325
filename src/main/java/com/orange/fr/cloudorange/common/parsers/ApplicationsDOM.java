/*
 * Plain holder classes for an XML applications listing. applications keeps a list of application
 * entries, and each application groups string fields, single wrapper objects whose __content
 * carries element text, and lists of screenshots and images.
 */
package com.orange.fr.cloudorange.common.parsers;

import java.util.ArrayList;

@SuppressWarnings({"javadoc","all"})
public class ApplicationsDOM {
	public static class description{
		public String __content;
	}	
	public static class subtitle{
		public String __content;
	}
	
	public static class screenshot{
		public String format;
		public String size;
		public String __content;
	}
	public static class image{
		public String size;
		public String __content;
	}
	
	public static class terminal {
		public String __content;
		public terminal(){
		}
	}
	// The list starts empty, so entries can be added without a null check.
	public static class terminals {
		public ArrayList<terminal> terminal;
		
		public terminals() {
			this.terminal = new ArrayList<terminal>();
		}
	}
	
	public static class prix{
		public String __content;
	}
	
	public static class application_name{
		public String __content;
	}
	
	public static class application {
		public String account;
		public application_name application_name;
		public description description;
		public subtitle subtitle;
		public ArrayList<screenshot> screenshot;
		public ArrayList<image> image;
		public String url_scheme;
		public prix prix ;
		public terminals terminals;
		public String tag_stat;
		public String url;

		/**
		 * Only the two lists are created here; the wrapper fields, terminals included, stay null
		 * until assigned.
		 */
		public application() {	
			this.screenshot = new ArrayList<screenshot>();
			this.image=new ArrayList<image>();
		
		}
}
	public static class applications {
		public ArrayList<application> application;
		public applications() {
			this.application = new ArrayList<application>();
		}
	}
}
