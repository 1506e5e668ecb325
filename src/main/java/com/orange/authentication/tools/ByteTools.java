package com.orange.authentication.tools;

import java.math.BigInteger;

/**
 * Utilities for bytes.
 */
public final class ByteTools {

	/* Constants */
	private static final int HEX_SHIFT = 4;
	private static final int HEX_MASK = 15;
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Converts the given bytes to a String of hexadecimal values.
	 *
	 * @param _Bytes Bytes to convert.
	 * @return A string that contains the same bytes but with hexadecimal representation.
	 */
	public static String toHex(final byte[] _Bytes) {
		return toHex(_Bytes, 0, _Bytes.length, "");
	}

	/**
	 * <p>
	 * Converts the given sub-array of bytes to a String of hexadecimal values.
	 * </p>
	 * <p>
	 * <b>Example:</b><br/><br/>
	 * {@code _Bytes = {1, 2, 3} and _Separator = ":" }<br/><br/>
	 * returns<br/><br/>
	 * {@code "01:02:03:" }
	 * </p>
	 *
	 * @param _Bytes     Bytes to convert.
	 * @param _Offset    The offset.
	 * @param _Length    The length.
	 * @param _Separator The separator between hex numbers.
	 * @return A string that contains the same bytes but with hexadecimal representation and
	 * separator. Separator is also added to the end of the string.
	 */
	public static String toHex(final byte[] _Bytes, final int _Offset, final int _Length, final String _Separator) {
		final StringBuffer buffer = new StringBuffer((_Separator.length() + 2) * _Length);

		for (int i = 0; i < _Length; i++) {
			buffer.append(toHex(_Bytes[_Offset + i], _Separator));
		}

		return buffer.toString();
	}

	/**
	 * Converts the given byte to a String of hexadecimal value.
	 * <br/><br/>
	 * <b>Example:</b><br/>
	 * <br/><br/>
	 * {@code _Byte = 1 and _Separator = ":" }<br/><br/>
	 * returns<br/><br/>
	 * "01:"
	 *
	 * @param _Byte      The byte to convert.
	 * @param _Separator The separator between the hex number and the end of the string. Can be
	 *                   null.
	 * @return A {@link String} that contains the hexadecimal representation of the byte, and then
	 * the separator.
	 */
	public static String toHex(final byte _Byte, final String _Separator) {
		final StringBuffer buffer = new StringBuffer((_Separator == null ? 0 : _Separator.length()) + 2) ;

		buffer.append(HEX_DIGITS[(_Byte >> HEX_SHIFT) & HEX_MASK]);
		buffer.append(HEX_DIGITS[_Byte & HEX_MASK]);
		if (_Separator != null) {
			buffer.append(_Separator);
		}

		return buffer.toString();
	}

	/**
	 * Parses a series of hexadecimal characters (0-9 and A-F) to a byte array. Other characters are
	 * ignored.
	 *
	 * @param _Hex String to parse.
	 * @return A byte array with hexadecimal characters parsed.
	 */
	public static byte[] toBytes(final String _Hex) {
		final String hex = _Hex.replaceAll("[^0-9A-Fa-f]", "");
		final byte[] result = new byte[(hex.length() + 1) / 2];
		if (hex.length() == 0) {
			return result;
		}

		final byte[] bytes = new BigInteger(hex, 0x10).toByteArray();
		final int length = Math.min(result.length, bytes.length);
	    System.arraycopy(bytes, bytes.length - length, result, result.length - length, length);

		return result;
	}

	/**
	 * Constructor.
	 */
	private ByteTools() {
		super();
	}
}
