/*
 * Tracks loading progress: not started, loading, or fully loaded.
 */
package com.orange.fr.cloudorange.common.model;

public enum LoadState {
    None,
    Loading,
    Full;
}
