/*
 * Names the attributes of a file or folder. For each one it gives the column to read in file rows,
 * in folder rows and in API data, where null means that source has no such column. getColumnNames
 * and toString expose the constant names themselves, not any column.
 */
package com.orange.fr.cloudorange.common.model;

public enum FileAttribute {

    _id("file_id", "folder_id", "id"),
    cursorType("file_mime_type", null, null),

    name("file_name", "folder_name", "name"),

    /**
     * fileType and cursorOrigin have no column in any of the three sources.
     */
    fileType(null, null, null),

    path("file_path_to_root", "folder_path_to_root", null),

    size("file_size", "folder_size", "size"),

    last_modif("file_last_modify", "folder_last_modify", "datem"),

    width("file_width", null, null),
    height("file_height", null, null),
    artist("file_artist", null, null),
    album("file_album", null, null),
    flags(null, "folder_flag", null),
    created_date("file_date_created", "folder_date_created", "dated"),
    length("file_length", null, null),
    infected("file_is_infected", null, null),
    externalId("file_external_id", "folder_external_id", null),
    shootingDate("file_shooting_date", null, "shootingDate"),
    parentId("file_id_parent", null, null),
    cursorOrigin(null, null, null),
    originDevice("file_origin_device", null, null),
    availablePreviews("file_available_previews", null, null),
    localThumb("file_local_thumb", null, null),

    offline("file_offline_mode", null, null),
    offlineStatus("file_offline_transfert_status", null, null),
    cHubId("file_c_hub_id", null, null),

    source("file_source", null, null),
    bitrate("file_bitrate", null, null),
    ;

    public String fileColumn;
    public String folderColumn;
    public String apiColumn;

    private FileAttribute(String fileColumn, String folderColumn, String apiColumn) {
        this.fileColumn = fileColumn;
        this.folderColumn = folderColumn;
        this.apiColumn = apiColumn;
    }

    /**
     * Fills an array of constant names indexed by ordinal, so it follows declaration order, e.g.
     * index 0 is "_id" and index 2 is "name"; adding or reordering constants shifts these
     * positions.
     */
    public static String[] getColumnNames() {
        String[] values = new String[FileAttribute.values().length];
        for (FileAttribute key : FileAttribute.values()) {
            values[key.ordinal()] = key.name();
        }
        return values;
    }

    @Override
    public String toString() {
        return name();
    }

}
