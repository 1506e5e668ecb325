package com.orange.authentication.manager;

/**
 * The mechanism through which an identity was obtained.
 */
public enum OLIdentityOrigin {
	LOGIN_PASSWORD,
	MOBILE_IMPLICIT,
	MONOBAL_IMPLICIT,
	COLLECTIVE_IMPLICIT,
	OTP
}
