package com.orange.authentication.manager;

/**
 * Receives the state changes of the authentication, on the thread that makes them.
 */
public interface OLAuthenticationListener {

	/**
	 * @param from      the previous state
	 * @param to        the new state
	 * @param exception the cause of the change, or null
	 */
	void stateChanged(OLAuthenticationState from, OLAuthenticationState to, OLStateChangedException exception);
}
