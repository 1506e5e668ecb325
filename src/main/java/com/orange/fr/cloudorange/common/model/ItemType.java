/*
 * Item kinds file and folder, each with an upper-case type name.
 */
package com.orange.fr.cloudorange.common.model;

public enum ItemType {

    File("FILE"),
    Folder("FOLDER");

    public String typeName;

    private ItemType(String typeName) {
        this.typeName = typeName;
    }

}
