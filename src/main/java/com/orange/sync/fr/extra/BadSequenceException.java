package com.orange.sync.fr.extra;

/**
 * Thrown when a sync or prefs call comes before the setup (or load) it depends on.
 */
public class BadSequenceException extends Exception {

    public BadSequenceException() {
        super("setup must succeed first");
    }
}
