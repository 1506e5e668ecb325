/*
 * Process-wide bus that owns the message queue and a handler table keyed by message class. Its
 * constructor starts the daemon worker thread and polls every 100 ms until that thread is alive.
 */
package com.gallavio.util.bus;

import java.util.Hashtable;

public class MessageBus {


    public static final String TAG = MessageBus.class.getSimpleName();

    private static MessageBus instance = null;
    /**
     * Synchronized so racing first callers still create one bus and therefore start only one
     * worker thread.
     */
    public static synchronized MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

    public final MessageQueue queue;


    private MessageBus() {
        queue = new MessageQueue(this);
        // Start the thread which manages queue
        Thread t  = new Thread(new QueueWorker(this));
        t.setDaemon(true);
        t.start();

        //Wait until we are sure that thread is running
        do {
            try {
                Thread.yield();
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } while (!t.isAlive());
    }


    final Hashtable  handlers = new Hashtable();
    boolean verbose = false;
}
