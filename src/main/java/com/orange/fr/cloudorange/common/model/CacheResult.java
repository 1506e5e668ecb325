/*
 * Four outcome values, one success and three failure kinds, with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum CacheResult {
    Ok,
    OfflineCacheFull,
    DeviceFull,
    Error;
}
