/*
 * Combines calendar-specific operations with the generic Sync operations in one interface.
 */
package com.orange.sync.fr.interfaces;

public interface CalendarSync extends CalendarOnlySync, Sync {

}
