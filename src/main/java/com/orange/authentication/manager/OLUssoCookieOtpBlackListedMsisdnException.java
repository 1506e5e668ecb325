package com.orange.authentication.manager;

/**
 * OTP authentication: the MSISDN is blacklisted.
 */
public class OLUssoCookieOtpBlackListedMsisdnException extends OLStateChangedException {

	public OLUssoCookieOtpBlackListedMsisdnException() {
		super();
	}
}
