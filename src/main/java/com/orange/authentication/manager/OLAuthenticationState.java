package com.orange.authentication.manager;

/**
 * States of an authentication: UNINITIALIZED until a manager starts, AUTHENTICATING while a request
 * runs, WAIT_FOR_OTP while the OTP sent by SMS is awaited (see setOtp()), then READY with an
 * identity, or FAILURE.
 */
public enum OLAuthenticationState {
	UNINITIALIZED,
	AUTHENTICATING,
	WAIT_FOR_OTP,
	READY,
	FAILURE
}
