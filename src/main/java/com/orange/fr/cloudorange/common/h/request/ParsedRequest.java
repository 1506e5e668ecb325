/*
 * Request base returning a typed result: abortHttpRequest fetches the JSON object through
 * buildJsonBody and hands it to the subclass's parseJson. Any JSONException from parsing is logged
 * and rethrown as a MediationParseException, and execute simply delegates to it.
 */
package com.orange.fr.cloudorange.common.h.request;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationParseException;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;

import java.io.Serializable;

import org.json.JSONException;

public abstract class ParsedRequest<E extends Serializable, T extends Enum<?>> extends MediationRequest<E, T> {
	
	public ParsedRequest(boolean sessionExpiredRelaunched, HttpMethod httpMethod) {
		super(sessionExpiredRelaunched, httpMethod);
	}

	/**
	 * Defaults the HTTP method to GET.
	 */
	public ParsedRequest(boolean sessionExpiredRelaunched) {
		this(sessionExpiredRelaunched, HttpMethod.GET);
	}

	public ParsedRequest() {
		super();
	}

	/**
	 * Sends and parses in one step; a null body reaches parseJson as null.
	 */
	public E abortHttpRequest() throws MediationBaseException {
		E result;
		try {
			result = parseJson(buildJsonBody());
		} catch (JSONException e) {
			logger.error("", "", e);
			throw new MediationParseException(getRequestName(), "Error on JSONParsing");
		}
		return result;
	}

	public E execute() throws MediationBaseException {
		return abortHttpRequest();
	}

}
