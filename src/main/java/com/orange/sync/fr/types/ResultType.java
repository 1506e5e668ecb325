package com.orange.sync.fr.types;

/**
 * Outcome of a setup, a prefs load or save, or a sync.
 */
public enum ResultType {
    OK,
    EMPTY_PREF,
    BUSY,
    NETWORK_ERROR,
    AUTHENTICATION_ERROR,
    BACKEND_ERROR,
    GRANT_ERROR,
    PUSH_ERROR,
    QUOTA_ERROR
}
