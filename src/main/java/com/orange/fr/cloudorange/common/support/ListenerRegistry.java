/*
 * Maps each event class to one EventHandler in a static map shared app-wide.
 */
package com.orange.fr.cloudorange.common.support;

import java.util.HashMap;
import java.util.Map;

public class ListenerRegistry {
    private static Map<Class<?>, EventHandler> listeners = new HashMap<Class<?>, EventHandler>();

    public static EventHandler getListener(Class<?> event) {
        return listeners.get(event);
    }

    public static void removeListener(Class<?> event) {
        listeners.remove(event);
    }

    public static void registerListener(Class<?> event, EventHandler listener) {
        // Registering again for the same class replaces the earlier handler. getListener returns
        // null for an unregistered class.
        listeners.put(event, listener);
    }
}
