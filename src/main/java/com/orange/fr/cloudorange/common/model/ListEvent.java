package com.orange.fr.cloudorange.common.model;

/**
 * Information &eacute;v&egrave;nementielles de la liste de fichiers.
 *
 */
public enum ListEvent {

    SearchTaskEnd,
    /**
     * The Begin, End and Error values bracket one folder list update.
     */
    UpdateListFolderBegin,
    UpdateListFolderEnd,
    UpdateListFolderError,
    OffLineMode,
    ListSyncFolderEnd,
    DeleteEnd
}
