package com.orange.fr.cloudorange.common.model;

/**
 * Login or Logout session event to manage some data
 * @see PreferenceKey#keepsOn(SessionEvent)
 */
public enum SessionEvent {
    /**
     * Login keeps only KeepOnBoth keys; Logout also keeps KeepOnLogout keys.
     */
    Login,
    Logout
}
