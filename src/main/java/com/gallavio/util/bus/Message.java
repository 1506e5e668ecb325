/*
 * Base class for bus messages; toString yields the runtime class's simple name.
 */
package com.gallavio.util.bus;

public class Message {
    private Object payload = null;
    public Message() {

    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
