package com.orange.authentication.manager;

/**
 * OTP authentication: the OTP has expired.
 */
public class OLUssoCookieOtpExpiredCodeException extends OLStateChangedException {

	public OLUssoCookieOtpExpiredCodeException() {
		super();
	}
}
