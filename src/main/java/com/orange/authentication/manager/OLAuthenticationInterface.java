package com.orange.authentication.manager;

/**
 * The operations shared by {@link OLAuthenticationManager} and the managers it runs.
 */
interface OLAuthenticationInterface {

	OLAuthenticationState getState();

	/**
	 * Gives the OTP received by SMS; true when it was awaited.
	 */
	boolean setOtp(String otp);

	OLAuthenticationIdentity getCurrentIdentity();

	boolean setPlatform(OLUssoPlatformType platform);

	boolean setMCO(OLUssoMCO ussoMco);

	void shutdown();
}
