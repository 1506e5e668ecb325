/*
 * Legal texts, each with a mandatory flag, the raw resource holding its content and a dismissible
 * flag; CGU and MoreStorageLegalInformation share one resource.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;

public enum LegalDocument {

	CGU(true, R.raw.cgu_utf8, true),
	LegalInformation(false, R.raw.mentions_legales, false),
	MoreStorageLegalInformation(true, R.raw.cgu_utf8, false);

	public boolean mandatory;
	public int contentRes;
	public boolean dismissible;

	private LegalDocument(boolean mandatory, int contentRes, boolean dismissible) {
		this.mandatory = mandatory;
		this.contentRes = contentRes;
		this.dismissible = dismissible;
	}
}
