/*
 * Request base for calls whose response body is not needed: parseJson always returns null, and
 * execute sends through getJSessionId. Errors from the send still propagate.
 */
package com.orange.fr.cloudorange.common.h.request;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class NullResultRequest<T extends Enum<?>> extends MediationRequest<Serializable, T> {

	public NullResultRequest() {
		super();
	}

	public NullResultRequest(boolean sessionRequired) {
		super(sessionRequired);
	}

	public NullResultRequest(boolean sessionRequired, HttpMethod httpMethod) {
		super(sessionRequired, httpMethod);
	}
	
	@Override
	protected Serializable parseJson(JSONObject jsonObject) {
		return null;
	}
	
	/**
	 * Performs the send rather than cancelling anything; the parsed body is dropped.
	 */
	public void abortHttpRequest() throws MediationBaseException {
		getJSessionId();
	}

	public void execute() throws MediationBaseException {
		abortHttpRequest();
	}
}
