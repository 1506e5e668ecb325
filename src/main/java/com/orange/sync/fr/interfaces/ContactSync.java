/*
 * Combines contact-specific operations with the generic Sync operations in one interface.
 */
package com.orange.sync.fr.interfaces;

public interface ContactSync extends ContactOnlySync, Sync {

}
