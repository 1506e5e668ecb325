package com.gallavio.common.pim.model.converter;

/**
 * Stand-in for the SyncML client library's conversion failure (com.gallavio.common.pim.model.converter.d).
 */
public class d extends Exception {

    public d(String message) {
        super(message);
    }
}
