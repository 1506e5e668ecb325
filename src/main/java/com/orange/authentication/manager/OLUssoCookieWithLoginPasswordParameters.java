package com.orange.authentication.manager;

import android.content.Context;

/**
 * The parameters to be used with {@link OLAuthenticationManager} in order to authenticate with the
 * Orange Live single sign-on using a login and a password.
 */
public class OLUssoCookieWithLoginPasswordParameters extends UssoCookieParameters {

	/**
	 * @param login          the login typed by the user
	 * @param password       the password
	 * @param longTermCookie true for a long term cookie, false for a short term one
	 * @param serviceId      the service the cookie is asked for
	 */
	public OLUssoCookieWithLoginPasswordParameters(String login, String password, boolean longTermCookie, String serviceId) {
		super(serviceId);
		put("PARAMETER_LOGIN_VALUE", login);
		put("PARAMETER_PASSWORD_VALUE", password);
		put("PARAMETER_USE_LONGTERM_COOKIE", longTermCookie);
	}

	@Override
	Manager createManager(Context context) {
		return new UssoCookieLoginManager(context, this);
	}
}
