package com.orange.fr.cloudorange.common.exceptions;

/**
 * Exception for an error related to an external library.
 *
 */
public class LibraryException extends Exception {

    private LibraryErrorType errorType;

    /**
     * Lets callers branch on the kind of failure instead of parsing the message text.
     */
    public enum LibraryErrorType {
        PLATEFORM_NOT_AVAILABLE, LIB_NOT_DOWNLOADED, LIB_DOWNLOADING, ERROR
    }

    public LibraryException(final LibraryErrorType error, final String description) {
        super(description);
        errorType = error;
    }

    /**
     * Wraps an underlying failure as the cause; the message then comes from that throwable's
     * toString.
     */
    public LibraryException(final LibraryErrorType error, final Throwable throwable) {
        super(throwable);
        errorType = error;
    }

    /**
     * Get the type of error encountered.
     *
     * @return the error type
     */
    public LibraryErrorType getErrorType() {
        return errorType;
    }
}
