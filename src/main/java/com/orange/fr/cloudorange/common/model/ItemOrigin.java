/*
 * Tells whether an item comes from MyCo or from FileTransfer.
 */
package com.orange.fr.cloudorange.common.model;

public enum ItemOrigin {

    MyCo,
    FileTransfer;
}
