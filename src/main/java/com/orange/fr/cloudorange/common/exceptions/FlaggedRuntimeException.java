/*
 * Unchecked exception carrying a recoverable flag, which is set only through the constructor and
 * read back by isRecoverable.
 */
package com.orange.fr.cloudorange.common.exceptions;

/**
 * Include a property on runtime exception.
 *
 */
public class FlaggedRuntimeException extends RuntimeException {

    private boolean recoverable = false;

    public FlaggedRuntimeException(final boolean recoverable) {
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
