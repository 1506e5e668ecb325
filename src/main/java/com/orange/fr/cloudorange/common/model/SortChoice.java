/*
 * Sort options, each pairing a string resource label with the file attributes to sort by, in
 * order. getLabel resolves the label through the application context each time it is called.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

public enum SortChoice {

    ADDED_DATE(R.string.sortChoiceAddedDate, new FileAttribute[]{FileAttribute.created_date}),
    CREATION_DATE(R.string.sortChoiceCreationDate, new FileAttribute[]{FileAttribute.shootingDate, FileAttribute.name}),
    SIZE(R.string.sortChoiceSize, new FileAttribute[]{FileAttribute.size}),
    NAME(R.string.sortChoiceName, new FileAttribute[]{FileAttribute.name});

    private int labelRes;
    private FileAttribute[] fields;

    private SortChoice(int labelRes, FileAttribute[] fields) {
        this.labelRes = labelRes;
        this.fields = fields;
    }

    public String getLabel() {
        return MyCo.getAppContext().getString(labelRes);
    }

    /**
     * Returns the constant's own array, not a copy; for example, CREATION_DATE yields shootingDate
     * and then name.
     */
    public FileAttribute[] getFields() {
        return fields;
    }

}
