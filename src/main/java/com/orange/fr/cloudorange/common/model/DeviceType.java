/*
 * Lists device kinds; isTablet is true only for Talette7 and Tablette10.
 */
package com.orange.fr.cloudorange.common.model;

public enum DeviceType {

    Unknown(false),
    Smartphone(false),
    Talette7(true),
    Tablette10(true);

    public boolean isTablet;

    DeviceType(boolean isTablet) {
        this.isTablet = isTablet;
    }
}
