/*
 * Lists the kinds of rows a list holds, such as folders and files.
 */
package com.orange.fr.cloudorange.common.model;

public enum ListItemType {

    MyCoFolder,
    MyCoFile,
    MoreResult,
    MoreResultInProgress,
    FileTransfer
}
