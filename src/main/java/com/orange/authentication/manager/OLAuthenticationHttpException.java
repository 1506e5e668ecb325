package com.orange.authentication.manager;

/**
 * An authentication refused by the server; the message is the body of its answer.
 */
public class OLAuthenticationHttpException extends OLStateChangedException {

	public OLAuthenticationHttpException(String message) {
		super(message);
	}
}
