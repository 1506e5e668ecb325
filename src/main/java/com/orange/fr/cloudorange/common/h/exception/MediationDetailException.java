/*
 * Mediation exception storing a detail string given at construction; the base exception gets no
 * message.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MediationDetailException extends MediationBaseException{

	private String detail;
	
	public MediationDetailException(String detail) {
		super();
		this.detail = detail;
	}
	
	
}
