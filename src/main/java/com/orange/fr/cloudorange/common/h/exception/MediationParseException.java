/*
 * Mediation exception for a response that could not be read; getMessage returns the supplied text,
 * and the response tag is stored alongside it.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MediationParseException extends MediationBaseException{
	private String responseTag;
	private String message;

	public MediationParseException(String responseTag, String message) {
		super();
		this.responseTag = responseTag;
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
