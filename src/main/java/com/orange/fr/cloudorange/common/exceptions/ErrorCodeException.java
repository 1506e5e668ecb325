/*
 * Checked exception carrying a TransferError code; the no-argument constructor keeps
 * TransferError.Unknown, while the other constructor stores the given value.
 */
package com.orange.fr.cloudorange.common.exceptions;

import com.orange.fr.cloudorange.common.model.TransferError;

/**
 * Generic exception error code.
 *
 */
public class ErrorCodeException extends Exception {

    private TransferError errorCode = TransferError.Unknown;

    public ErrorCodeException() {}

    public ErrorCodeException(final TransferError error) {
        errorCode = error;
    }

    public TransferError getErrorCode() {
        return errorCode;
    }

}
