/*
 * Runs forever on the bus's daemon thread, delivering queued messages to registered handlers. Each
 * round waits on the queue's monitor while the queue is empty, then moves every pending message
 * into a local list under that lock. Once it releases the lock, it takes the handler table's lock
 * and offers each message to every handler whose registered class the message is an instance of.
 * Handlers are held through weak references, so collected ones are skipped. Any Throwable is
 * logged and the loop starts the next round.
 */
package com.gallavio.util.bus;

import com.gallavio.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

final class QueueWorker implements Runnable {

    final MessageBus bus;

    QueueWorker(MessageBus bus) {
        this.bus = bus;
    }

    @Override
    public final void run() {
        // Reused across rounds and emptied before each refill, so messages from an earlier round
        // are never dispatched again.
        final Vector tempQueue = new Vector();
        while(true) {
            try {
                synchronized(bus.queue) {
                    //
                    // Wait for a message
                    //
                    if (bus.queue.messages.size() == 0) {
                        // A wakeup that finds the queue still empty is harmless: the copy loop
                        // takes nothing and the round dispatches nothing.
                        bus.queue.wait();
                    }


                    tempQueue.removeAllElements();
                    Message newMessage = null;
                    MessageQueue queue =  bus.queue;
                    //
                    // Copy the message queue to dispatch them outside the sync area
                    //
                    while(true) {
                        if (queue.messages.size()  > 0) {
                            // Always taking index 0 moves messages into the local list in the
                            // order they were queued.
                            newMessage = (Message) queue.messages.elementAt(0);
                            queue.messages.removeElementAt(0);
                        } else {
                            //
                            // No more message
                            //
                            newMessage = null;
                        }
                        if(newMessage == null) {
                            //
                            // All messages added to the temporary queue
                            //
                            break;
                        }
                        // Messages are dispatched only after the queue lock is released, so
                        // producers can keep adding while handlers run.
                        tempQueue.addElement(newMessage);

                    }
                }

                //Now dispatch the messages. Note that handlers could unregister while we are dispatching.
                for (int i=0; i< tempQueue.size(); i++) {
                    Message message = (Message) tempQueue.elementAt(i);
                    // Holding the table's lock keeps the key enumeration and handler Vectors
                    // stable during dispatch; a message matching several registered classes, e.g.
                    // its own class and a superclass, reaches the handlers under each key.
                    synchronized(bus.handlers) {
                        Enumeration keys = bus.handlers.keys();
                        while(keys.hasMoreElements()) {
                            Class messageType = (Class) keys.nextElement();
                            // Search the interested peer
                            if (messageType.isInstance(message)) {
                                Vector currentHandlers =  (Vector) bus.handlers.get(messageType);
                                Enumeration handlerRefs = currentHandlers.elements();
                                while(handlerRefs.hasMoreElements()) {
                                    // get() returns null once the handler has been garbage
                                    // collected; such entries are skipped but stay in the Vector.
                                    MessageHandler ch = (MessageHandler)((WeakReference) handlerRefs.nextElement()).get();
                                    if (ch != null) {
                                        if (bus.verbose) {
                                            if (Logger.isLoggable(3)) {
                                                Logger.debug(MessageBus.TAG, "dispatching message to handler " + ch + ", " + message);
                                            }
                                        }
                                        // Handlers reporting isAsync get each message on a new
                                        // thread; the others get it on this worker thread.
                                        if (ch.isAsync()) {
                                            // Only the thread start happens here, so the worker
                                            // moves on to the next handler without waiting for
                                            // this one.
                                            Thread t  = new Thread(new DispatchTask(bus, ch, message));
                                            t.start();
                                        } else {
                                            // Runs on the worker thread, so the next handler and
                                            // message wait until this call returns.
                                            new DispatchTask(bus, ch, message).run();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the worker thread looping after a failure in any round.
                Logger.error(MessageBus.TAG, "Exception, while handling bus message", t);
            }
        }
    }

}
