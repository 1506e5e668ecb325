package com.orange.authentication.manager;

/**
 * OTP authentication: the OTP is missing or wrong.
 */
public class OLUssoCookieOtpInvalidCodeException extends OLStateChangedException {

	public OLUssoCookieOtpInvalidCodeException() {
		super();
	}
}
