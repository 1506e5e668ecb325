package com.orange.authentication.tools;

import java.util.HashMap;

/**
 * Map of parameters and their values.
 */
public class Parameters extends HashMap<String, Object> {

	/**
	 * Returns the value of the given parameter if it exists, otherwise returns the given default
	 * value.
	 *
	 * @param _Key     Key of the parameter to fetch.
	 * @param _Default Default value.
	 * @return The value of the parameter if it exists, otherwise the default value.
	 * @throws IllegalArgumentException If the value of the parameter is neither a {@link String}
	 *                                  nor a {@link Boolean}.
	 */
	public boolean get(final String _Key, final boolean _Default) {
		boolean result = _Default;

		final Object value = get(_Key);
		if (value != null) {
			if (value instanceof String) {
				result = Boolean.parseBoolean((String) value);
			} else {
				if (value instanceof Boolean) {
					result = (boolean) value;
				} else {
					throw new IllegalArgumentException(_Key + " parameter: boolean expected");
				}
			}
		}

		return result;
	}

	/**
	 * Returns the value of the given parameter if it exists, otherwise returns the given default
	 * value.
	 *
	 * @param _Key     Key of the parameter to fetch.
	 * @param _Default Default value.
	 * @return The value of the parameter if it exists, otherwise the default value.
	 * @throws IllegalArgumentException If the value of the parameter is neither a {@link String}
	 *                                  nor an {@link Integer}.
	 */
	public int get(final String _Key, final int _Default) {
		int result = _Default;

		final Object value = get(_Key);
		if (value != null) {
			if (value instanceof String) {
				result = Integer.parseInt((String) value);
			} else if (value instanceof Integer) {
				result = (int) value;
			} else {
				throw new IllegalArgumentException(_Key + " parameter: integer expected");
			}
		}

		return result;
	}

	/**
	 * Returns the value of the given parameter if it exists, otherwise returns the given default
	 * value.
	 *
	 * @param _Key     Key of the parameter to fetch.
	 * @param _Default Default value.
	 * @param <T>      Any type.
	 * @return The value of the parameter if it exists, otherwise the default value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(final String _Key, final T _Default) {
		T result = _Default;

		final Object value = get(_Key);
		if (value != null) {
			result = (T) value;
		}

		return result;
	}
}
