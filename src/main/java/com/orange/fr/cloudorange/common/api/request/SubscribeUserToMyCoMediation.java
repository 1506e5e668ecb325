/*
 * Declares the subscribeUserToMyCo call on the MyCo/subscribeUserToMyCo path, with retries off and
 * no declared parameters. It reads the cguAccepted and myCoAccountCreated flags from the reply
 * into a SubscribeUser.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.dto.SubscribeUser;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class SubscribeUserToMyCoMediation extends ParsedRequest {

	public SubscribeUserToMyCoMediation() {
		super();
		retryEnabled = false;
	}

	@Override
    protected String getRequestName() {
        return "subscribeUserToMyCo";
    }

	@Override
	protected List<Enum<?>> getRequiredParameters() {
		return null;  
	}

	@Override
	protected Serializable parseJson(JSONObject response) {
		return parseSubscription(response);
	}

    @Override
    protected String getPath() {
        return "MyCo/subscribeUserToMyCo";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }


	/**
	 * Both flags are required. A missing key, or a value that is neither a boolean nor the text
	 * true or false, raises JSONException, which sneakyThrow rethrows unchanged; a null response
	 * raises NullPointerException the same way.
	 */
	protected SubscribeUser parseSubscription(JSONObject response) {

		try {

			// parse json response

			final SubscribeUser subscribeUser = new SubscribeUser();
            subscribeUser.setCguAccepted(response.getBoolean("cguAccepted"));
            subscribeUser.setMyCoAccountCreated(response.getBoolean("myCoAccountCreated"));

			return subscribeUser;

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	// Rethrows the original exception, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
