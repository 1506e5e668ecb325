/*
 * Lists the sort directions, each tied to the string resource id of its label.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;

public enum SortOrder {

     Asc(R.string.sortChoiceAsc),
     Desc(R.string.sortChoiceDesc);

     /**
      * This field is package-private, so getLabelResId is the public way to read it.
      */
     int labelResId;
     SortOrder(int labelResId) {
          this.labelResId = labelResId;
     }

     public int getLabelResId() {
          return labelResId;
     }
}
