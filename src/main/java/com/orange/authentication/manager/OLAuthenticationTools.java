package com.orange.authentication.manager;

import java.util.regex.Pattern;

/**
 * <p>
 * This class provides tools for the library.
 * </p>
 * 
 */
public final class OLAuthenticationTools {

	/**
	 * Static helpers only; there are no instances.
	 */
	private OLAuthenticationTools() {
	}

	// Define maximum email length
	private final static int MAX_EMAIL_LENGTH = 79;
	private final static String EMAIL_REGEXP = "^[a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)*@"
			+ "([a-zA-Z0-9-]{2,}[.])+[a-zA-Z0-9-]{2,}$";

	// Define MSISDN pattern
	private static final String MISDN_PATTERN = "[0-9]+";

	/**
	 * Tells whether a string represents an acceptable email format.
	 * 
	 * @param email
	 *            string to test
	 * @return <b>true</b> if the string is in a valid email format (<b>false</b> if null)
	 */
	public static boolean isEmail(String email) {
		// The length must be under MAX_EMAIL_LENGTH, so at most 78 characters. The "@" check
		// rejects most strings before the pattern is compiled.
		return email != null && email.contains("@") && email.length() < MAX_EMAIL_LENGTH
				&& Pattern.compile(EMAIL_REGEXP).matcher(email).matches();
	}

	/**
	 * Tells whether a string represents an acceptable MSISDN format.
	 * 
	 * @param msisdn
	 *            string to test
	 * @return <b>true</b> if the string is in a valid MSISDN format (<b>false</b> if null)
	 */
	public static boolean isMsisdn(String msisdn) {
		// The whole string must be digits, and an empty string fails because of "+".
		return (msisdn != null) && msisdn.matches(MISDN_PATTERN);
	}

	/**
	 * Converts a phone number to an MSISDN.
	 * 
	 * @param phoneNumber
	 *            the phone number
	 * @param countryCode
	 *            the country code as a number
	 * 
	 * @return the digits of the phone number, with a leading "00" removed or a leading "0"
	 *         replaced by the country code
	 */
	public static String phoneNumberToMsisdn(String phoneNumber, String countryCode) {
		// Non-digits are stripped first. For example, with country code "33", "06 12-34" becomes
		// "061234" and then "331234"; "00 44 20" becomes "4420"; "+44 20" becomes "4420". A null
		// number throws.
		final String mobileNumber = phoneNumber.replaceAll("[^0-9]", "");
		if (mobileNumber.startsWith("00")) {
			return mobileNumber.substring(2);
		} else if (mobileNumber.startsWith("0")) {
			// The country code is prepended as given, so any non-digits in it are kept.
			return countryCode + mobileNumber.substring(1);
		} else {
			return mobileNumber;
		}
	}

}
