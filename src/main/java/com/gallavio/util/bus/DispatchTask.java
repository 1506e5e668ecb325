/*
 * Bundles a bus, one handler and one message into a Runnable so the queue worker can run each
 * handler-message pairing on a new thread or inline.
 */
package com.gallavio.util.bus;

final class DispatchTask implements Runnable {

    final MessageBus bus;
    final MessageHandler handler;
    final Message message;
    DispatchTask(MessageBus bus, MessageHandler handler, Message message) {
        this.bus = bus;
        this.handler = handler;
        this.message = message;
    }

    @Override
    public final void run() {
    }


}
