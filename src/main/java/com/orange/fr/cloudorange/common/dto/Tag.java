/*
 * Wraps a single string value.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class Tag implements Serializable {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
