package net.alremex.appgarden.requestqueue;

import java.io.Serializable;

/**
 * optional callback mechanism to monitor the response of an AsyncRequest
 * 
 */
public interface AsyncRequestResponseListener extends Serializable {

	/**
	 * this is the callback which will be called during the request response handling
	 * 
	 * @param r
	 *            the AsyncRequest which generated the event
	 */
	public void onResponse(AsyncRequest r);
}
