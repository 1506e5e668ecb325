/*
 * IllegalArgumentException subtype whose only constructor takes the text used as the exception
 * message.
 */
package com.orange.fr.cloudorange.common.exceptions;

/**
 * Exception thrown for faulty parameters
 *
 */
public class IllegalParameterException extends IllegalArgumentException {

    public IllegalParameterException(final String description) {
        super(description);
    }
}
