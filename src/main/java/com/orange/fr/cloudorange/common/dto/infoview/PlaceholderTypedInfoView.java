/*
 * Info row with no text at all, like the other placeholder, but with type code 4.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public class PlaceholderTypedInfoView extends FileInfoView {

	@Override
	public String getTextCol1() {
		return null;
	}

	@Override
	public String getTextCol2() {
		return null;
	}

	@Override
	public int getType() {
		return 4;
	}

}
