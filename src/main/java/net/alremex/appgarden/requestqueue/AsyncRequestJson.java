package net.alremex.appgarden.requestqueue;

/**
 * AsyncRequestJson encapsulates a JSON request to the service, to be stored in the PersistentQueue.
 * 
 */
public class AsyncRequestJson extends AsyncRequest {
	protected static final long serialVersionUID = 2L;

	/**
	 * prepare Request parameters, returns an empty request of type JSON
	 */
	public AsyncRequestJson() {
		super();
		// The type already defaults to JSON in AsyncRequest. This keeps it explicit.
		setType(Type.JSON);
	}

}
