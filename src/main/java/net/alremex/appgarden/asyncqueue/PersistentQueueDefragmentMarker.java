package net.alremex.appgarden.asyncqueue;

/**
 * Marker for defragmentation of the state file
 *
 */
public class PersistentQueueDefragmentMarker implements PersistentEntry {
    /**
     * Never written to the file; the writer thread takes it as the signal to rewrite it.
     */
    public static final long serialVersionUID = 1L;

}
