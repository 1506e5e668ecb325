/*
 * Gives an upload's status: none, or completion in progress.
 */
package com.orange.fr.cloudorange.common.model;

public enum UploadStatus {

    None,
    CompleteInProgress;
}
