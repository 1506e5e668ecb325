package net.alremex.appgarden.asyncqueue;

/**
 * Marker for deletion of an entry in the queue
 *
 */
public class PersistentQueueDeleteMarker implements PersistentEntry {
    /**
     * Written to the file; on replay each one removes the oldest entry.
     */
    public static final long serialVersionUID = 1L;

}
