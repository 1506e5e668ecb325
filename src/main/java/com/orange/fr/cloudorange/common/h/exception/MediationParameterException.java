/*
 * Mediation exception naming the request and the offending parameter, with an optional message.
 * toString reports all three and prints null for the message when the two-argument constructor was
 * used.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MediationParameterException extends MediationBaseException{

	private String requestName;
	private String faultParameter;
	private String message;
	
	public MediationParameterException(String requestName, String faultParameter) {
		super();
		this.requestName = requestName;
		this.faultParameter = faultParameter;
	}
	
	public MediationParameterException(String requestName, String faultParameter,
			String message) {
		super();
		this.requestName = requestName;
		this.faultParameter = faultParameter;
		this.message = message;
	}

	@Override
	public String toString() {
		return "MediationParameterException [requestName=" + requestName+ ", faultParameter=" + faultParameter + " , Message=" + message + "]";
	}
}
