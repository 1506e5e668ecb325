package com.orange.authentication.manager;

/**
 * Type of an Usso identity (see {@link OLUssoCookieIdentity#getUserIdentityType()}).
 */
public enum OLUssoIdentityType {
	NSRU,
	INTERNET,
	MOBILE,
	MERGED,
	UNKNOWN_USER_TYPE
}
