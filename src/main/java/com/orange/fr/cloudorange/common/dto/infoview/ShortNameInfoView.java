/*
 * Info row shaped like the name row, with one text and no second column, but with type code 0.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public class ShortNameInfoView extends FileInfoView {
	
	private String text;
	
	public ShortNameInfoView(String name) {
		this.text = name;
	}

	@Override
	public String getTextCol1() {
		return text;
	}

	@Override
	public String getTextCol2() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

}
