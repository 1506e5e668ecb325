package com.orange.fr.cloudorange.common.support;

/**
 * Interface to implements to get event notification
 *
 */
public interface EventHandler {

	/**
	 * Arguments depend on the event; the handler must know their order and types.
	 */
	public void onEvent(Object... args);

}
