package com.orange.authentication.manager;

/**
 * Cause of a state change reported to the listeners, usually the FAILURE state; its message is the
 * server's answer when there is one.
 */
public class OLStateChangedException extends Exception {

	public OLStateChangedException() {
		super();
	}

	public OLStateChangedException(String message) {
		super(message);
	}
}
