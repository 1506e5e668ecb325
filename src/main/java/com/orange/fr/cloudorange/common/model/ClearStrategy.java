package com.orange.fr.cloudorange.common.model;

/**
 * Defines how to re-create a "clean" state
 */
public enum ClearStrategy {
    /**
     * delete the value at login & logout
     */
    Removed,

    /**
     * keep the value at logout, delete it at login
     */
    KeepOnLogout,

    /**
     * keep the value at login & logout
     */
    KeepOnBoth
}
