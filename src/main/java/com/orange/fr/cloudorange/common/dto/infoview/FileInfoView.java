/*
 * Abstract row for a two-column info display: each subclass supplies up to two texts and an
 * integer type code, and toString prints all three.
 */
package com.orange.fr.cloudorange.common.dto.infoview;

public abstract class FileInfoView {

    public abstract String getTextCol1();

    public abstract String getTextCol2();

    public abstract int getType();

    @Override
    public String toString() {
        return "FileInfoViewDto [getTextCol1()=" + getTextCol1() + ", getTextCol2()=" + getTextCol2() + ", getType()="
                + getType() + "]";
    }

}
