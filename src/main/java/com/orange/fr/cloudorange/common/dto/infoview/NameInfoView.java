/*
 * Info row with a single text in the first column, no second column, and type code 1.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public class NameInfoView extends FileInfoView {
	
	private String text;
	
	public NameInfoView(String name) {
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
		return 1;
	}

}
