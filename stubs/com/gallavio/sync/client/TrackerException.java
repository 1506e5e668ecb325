package com.gallavio.sync.client;

/**
 * Stand-in for the SyncML client library's tracker failure.
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }
}
