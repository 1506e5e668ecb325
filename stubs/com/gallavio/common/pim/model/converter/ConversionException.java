package com.gallavio.common.pim.model.converter;

/**
 * Stand-in for the SyncML client library's conversion failure.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }
}
