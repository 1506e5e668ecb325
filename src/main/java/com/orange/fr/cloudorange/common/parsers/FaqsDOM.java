/*
 * Holder classes for an XML list of FAQ items: faqs keeps a list of faq entries, each with lien
 * and tag_stat strings plus nom_faq and resume_faq wrappers.
 */
package com.orange.fr.cloudorange.common.parsers;

import java.util.ArrayList;

@SuppressWarnings({"javadoc", "all"})
public class FaqsDOM {
	public static class resume_faq{
		public String __content = null;
	}
	public static class nom_faq{
		public String __content = null;
	}
	public static class faq {
		public String lien = null;
		public String tag_stat = null;
		public nom_faq nom_faq = null;
		public resume_faq resume_faq = null;
	}
	public static class faqs {
		public ArrayList<faq> faq;
	
		public faqs() {
			this.faq = new ArrayList<faq>();
		}
	}
}
