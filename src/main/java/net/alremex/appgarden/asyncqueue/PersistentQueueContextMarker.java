package net.alremex.appgarden.asyncqueue;

/**
 * Marker of a context changing
 *
 */
public class PersistentQueueContextMarker implements PersistentEntry {
	private String contextKey;
    /**
     * On replay its key replaces the context key. Changing serialVersionUID makes stored records
     * unreadable.
     */
    public static final long serialVersionUID = 1L;

    /**
	 * @param contextKey new context Key
	 */
	public PersistentQueueContextMarker (String contextKey) {this.contextKey = contextKey;}

	/**
	 * @return context key
	 */
	public String getContextKey() {return contextKey;}
}
