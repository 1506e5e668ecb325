package com.gallavio.sync.client;

/**
 * Stand-in for the SyncML client library's tracker failure (com.gallavio.sync.client.e).
 */
public class e extends RuntimeException {

    public e(String message) {
        super(message);
    }
}
