package com.orange.authentication.manager;

import android.content.Context;

/**
 * The parameters to be used with {@link OLAuthenticationManager} in order to authenticate with the
 * Orange Live single sign-on by a one-time password sent by SMS: the manager asks for the OTP, waits
 * in WAIT_FOR_OTP, and {@link OLAuthenticationManager#setOtp(String)} gives it.
 */
public class OLUssoCookieWithOtpParameters extends UssoCookieParameters {

	/**
	 * @param serviceId the service the cookie is asked for
	 * @param sharedKey the key shared with the OTP service, used to sign the requests
	 * @param msisdn    the MSISDN the OTP is sent to
	 */
	public OLUssoCookieWithOtpParameters(String serviceId, String sharedKey, String msisdn) {
		super(serviceId);
		put("PARAMETER_SHARED_KEY", sharedKey);
		put("PARAMETER_MSISDN", msisdn);
	}

	void setOtp(String otp) {
		put("PARAMETER_OTP", otp);
	}

	@Override
	Manager createManager(Context context) {
		return new UssoCookieOtpManager(context, this);
	}
}
