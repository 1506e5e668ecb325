/*
 * Combines the SMS result check with the generic Sync operations in one interface.
 */
package com.orange.sync.fr.interfaces;

public interface SmsSync extends SmsOnlySync, Sync {
}
