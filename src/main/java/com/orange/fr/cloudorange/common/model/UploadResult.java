/*
 * Six upload outcome values with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum UploadResult {
    CompleteInProgress, UploadAlreadyTerminated, UploadNotTerminated, NetworkInterrupted, FileDoesNotExists, Error
};
