/*
 * Names the columns of query result cursors and gives their names as an array in declaration
 * order.
 */
package com.orange.fr.cloudorange.common.model;

/**
 * Colonnes du résultat des requêtes.
 *
 */
public enum CursorColumn {

    _id,
    cursorType,
    mimeType,
    name,
    filePath,
    thumbUri,
    action,
    fileId,
    orientation;

    public static String[] getColumnNames() {
        String[] String = new String[CursorColumn.values().length];
        for (CursorColumn e : CursorColumn.values()) {
            // Indexing by ordinal keeps the array in declaration order, so "_id" is at index 0.
            String[e.ordinal()] = e.name();
        }
        return String ;
    }
}
