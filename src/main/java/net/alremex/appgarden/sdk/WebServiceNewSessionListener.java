/*
 * Reacts to the server's reply to the new-session request queued by startSession. A true
 * "needMoreInfo" triggers the full device dump, and a true "update" triggers the agent's update
 * warning.
 */
package net.alremex.appgarden.sdk;

import net.alremex.appgarden.requestqueue.AsyncRequest;
import net.alremex.appgarden.requestqueue.AsyncRequestResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listen to server answer
 */
public class WebServiceNewSessionListener implements AsyncRequestResponseListener {

	private static final long serialVersionUID = 1L;

	private static final String CHECKAPP_UPDATE = "update";
	private static final String CHECKAPP_MORE_INFOS = "needMoreInfo";

	@Override
	public void onResponse(final AsyncRequest _request) {
		// A null reply is ignored; each flag is read in its own try, so a missing or non-boolean
		// value for one does not stop the other check.
		JSONObject jsonResponse = _request.getJsonResponse();
		if (jsonResponse != null) {
			// check if more rich infos should be sent
			try {
				if (jsonResponse.has(CHECKAPP_MORE_INFOS) == true && jsonResponse.getBoolean(CHECKAPP_MORE_INFOS) == true) {
					// Sends the whole device map through infos, which may also report a network
					// change.
					WebServiceApi.getInstance().infos();
				}
			}
			catch (JSONException e) {
			}

			// check if an update is needed
			try {
				if (jsonResponse.has(CHECKAPP_UPDATE) == true && jsonResponse.getBoolean(CHECKAPP_UPDATE) == true) {
					AppGardenAgent.warnForUpdate();
				}
			}
			catch (JSONException e) {
			}
		}
	}

}
