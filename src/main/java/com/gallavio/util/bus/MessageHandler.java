/*
 * Handler contract; isAsync picks between a new thread per message and the worker thread.
 */
package com.gallavio.util.bus;

public interface MessageHandler {
    public boolean isAsync();
}
