package com.orange.authentication.manager;

/**
 * Parameters shared by the Usso cookie mechanisms: the service the cookie is asked for.
 */
public abstract class UssoCookieParameters extends OLAuthenticationParameters {

	UssoCookieParameters(String serviceId) {
		put("SERVICE_ID", serviceId);
	}
}
