package net.alremex.appgarden.sdk.tools;

/**
 * Base64 encoding of the payloads sent to the service (logs, stack traces, feedback).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes bytes to standard Base64 text, on one line with padding.
	 * 
	 * @param source
	 *            bytes to encode
	 * @return encoded text
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
