/*
 * Holds a bus's pending messages in a Vector, guarded by this object's monitor.
 */
package com.gallavio.util.bus;

import java.util.Vector;

public final class MessageQueue {

    public Vector messages = new Vector();
    final MessageBus bus;

    MessageQueue(MessageBus bus) {
         this.bus = bus;
    }

}
