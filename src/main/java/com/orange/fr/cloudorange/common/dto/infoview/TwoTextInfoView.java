/*
 * Info row with two separate texts, one per column, and type code 2; the constructor stores both
 * as given, so either may be null.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public class TwoTextInfoView extends FileInfoView {
	
	private String firstText;
	private String secondText;
	
	public TwoTextInfoView(String firstText, String secondText) {
		this.firstText = firstText;
		this.secondText = secondText;
	}

	@Override
	public String getTextCol1() {
		return firstText;
	}

	@Override
	public String getTextCol2() {
		return secondText;
	}

	@Override
	public int getType() {
		return 2;
	}

}
