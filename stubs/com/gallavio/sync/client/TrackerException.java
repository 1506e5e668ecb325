package com.gallavio.sync.client;

/**
 * Stand-in for the SyncML client library's tracker failure (com.gallavio.sync.client.TrackerException).
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }
}
