package com.orange.authentication.manager;

/**
 * OTP authentication: the MSISDN is missing or unknown.
 */
public class OLUssoCookieOtpInvalidMsisdnException extends OLStateChangedException {

	public OLUssoCookieOtpInvalidMsisdnException() {
		super();
	}
}
