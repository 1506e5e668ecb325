/*
 * Declares a single dispose hook for objects that release their own resources.
 */
package com.orange.fr.cloudorange.common.services.audio;

public interface Disposable {
	void dispose();
}
