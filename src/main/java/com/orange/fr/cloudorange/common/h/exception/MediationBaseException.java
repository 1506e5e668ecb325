/*
 * Root checked exception shared by every mediation error type here; it carries no message.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MediationBaseException extends Exception {
	public MediationBaseException() {
		super();
	}
}
