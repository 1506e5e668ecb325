package net.alremex.appgarden.requestqueue;

/**
 * AsyncRequestNewSession encapsulates a new session request to the service, to be stored in the PersistentQueue.
 * 
 */
public class AsyncRequestNewSession extends AsyncRequest {
	protected static final long serialVersionUID = 2L;

	/**
	 * Creates the "NEW_SESSION" AsyncRequest
	 */
	public AsyncRequestNewSession() {
		super();
		// Makes getHttpEntity send the NEW_SESSION action without a session key.
		setType(Type.NEW_SESSION);
	}

}
