/*
 * Serializable holder for a single name string, with a plain getter and setter.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class NameDto implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
