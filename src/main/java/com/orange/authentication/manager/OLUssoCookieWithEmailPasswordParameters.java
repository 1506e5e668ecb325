package com.orange.authentication.manager;

/**
 * Login-password parameters whose login is an email address.
 */
public class OLUssoCookieWithEmailPasswordParameters extends OLUssoCookieWithLoginPasswordParameters {

	public OLUssoCookieWithEmailPasswordParameters(String login, String password, boolean longTermCookie, String serviceId) {
		super(login, password, longTermCookie, serviceId);
	}
}
