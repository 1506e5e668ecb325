package com.orange.authentication.manager;

/**
 * Login-password parameters whose login is a phone number (MSISDN).
 */
public class OLUssoCookieWithMsisdnPasswordParameters extends OLUssoCookieWithLoginPasswordParameters {

	public OLUssoCookieWithMsisdnPasswordParameters(String login, String password, boolean longTermCookie, String serviceId) {
		super(login, password, longTermCookie, serviceId);
	}
}
