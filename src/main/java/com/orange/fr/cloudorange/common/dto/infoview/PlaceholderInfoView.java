/*
 * Info row with no text in either column, told apart only by type code 3.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public class PlaceholderInfoView extends FileInfoView {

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
        return 3;
    }

}
