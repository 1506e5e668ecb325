package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;

/**
 * Constructor flags are positional: id, trackable, shareable, uploadable, syncable, downloadable,
 * hidden, readOnly, nameRes. Swapping two booleans still compiles.
 */
public enum FolderType {
    /**
     * Dossier "normal", défini par l'utilisateur
     */
    Normal(0, true, false, true, true, true, false, false, -1),
    /**
     * Dossier "dom nearby"/"offline" avec syncMode à manual
     */
    CloudATrier(1, true, true, false, false, true, true, true, R.string.aTrierFolderName),

    /**
     * Dossier "trash"
     */
    Trash(3, false, false, false, false, false, true, true, R.string.trashFolderName),

    /**
     * Dossier "Last Activity"
     * hidden : 1 (true) to remove it from Samsung Minus One
     */
    FlatView(4, false, false, false, false, false, true, true, R.string.flatViewFolderName),

    /**
     * Dossier root situé à la racine
     */
    Root(5, false, false, false, false, false, true, true, -1),

    /**
     * Dossier identifié comme à conserver, non utilisé mais suppression à voir si
     * <br>{@link #trackable} : 0
     * <br>{@link #uploadable} : 0
     * <br>{@link #shareable} : 0
     * <br>{@link #downloadable} : 0
     * <br>{@link #readOnly} : 0
     * Applications Cloud Nearby/Offline/ImportBridge
     */
    OtherSpecialFolder(6, false, false, false, false, false, true, false, -1),

    /**
     * Root Folder for PIM category (sms, call logs)
     */
    RootHub(7, false, false, false, false, false, true, true, -1);

    /**
     * The id of the folder in db (a string for WIS)
     */
    public int id;

    /**
     * The folder can be found when doing search operation
     */
    public boolean trackable;
    /**
     * Indicate that the folder is shareable through Sharing request
     */
    public boolean shareable;
    /**
     * The folder accepts uploads
     */
    public boolean uploadable;
    /**
     * The folder and all its children are subject to synchronisation in
     * DomNearby.
     */
    public boolean syncable;
    /**
     * The folder is enable for download
     * true : pour manual & auto
     */
    public boolean downloadable;
    /**
     * The folder is hidden : not displayed in the user interface
     * true : CloudATrier, Trash, FlatView, Root, OtherSpecialFolder, RootHub
     */

    public boolean hidden;
    /**
     * The folder is read only for the user : no modification allowed
     * true : CloudATrier, Trash, FlatView, Root, RootHub
     */
    public boolean readOnly;

    /**
     * A value of -1 means no name resource; Normal, Root, OtherSpecialFolder and RootHub use it.
     */
    public int nameRes;

    FolderType(int id, boolean trackable, boolean shareable, boolean uploadable, boolean syncable, boolean downloadable, boolean hidden, boolean readOnly, int nameRes) {
        this.id = id;
        this.trackable = trackable;
        this.shareable = shareable;
        this.uploadable = uploadable;
        this.syncable = syncable;
        this.downloadable = downloadable;
        this.hidden = hidden;
        this.readOnly = readOnly;
        this.nameRes = nameRes;
    }

    /**
     * Gets the {@link FolderType} of the given id
     * @param id the folder id to seek for
     * @return the target {@link FolderType} if found
     *  ; otherwise the default {@link FolderType#Normal}
     */
    public static FolderType fromId(int id) {
        // Ids in use are 0, 1 and 3 to 7. Id 2 and any other unknown id fall back to Normal, which
        // callers cannot tell apart from a real Normal folder.
        for (FolderType type : FolderType.values()) {
            if (type.id == id) {
                return type;
            }
        }
        return Normal;
    }
}
