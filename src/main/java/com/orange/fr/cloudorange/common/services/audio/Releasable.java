/*
 * Declares a disconnect hook, which MessengerClient implements to detach itself.
 */
package com.orange.fr.cloudorange.common.services.audio;

public interface Releasable {
    void disconnect();
}
