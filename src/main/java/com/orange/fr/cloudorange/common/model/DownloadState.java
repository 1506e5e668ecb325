/*
 * Marks whether an item has been downloaded or not.
 */
package com.orange.fr.cloudorange.common.model;

public enum DownloadState {

    NotDownloaded,
    Downloaded
}
