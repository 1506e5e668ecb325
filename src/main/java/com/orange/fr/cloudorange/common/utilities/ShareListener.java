/*
 * Callbacks a share flow uses to report success, error or cancellation back to its caller.
 */
package com.orange.fr.cloudorange.common.utilities;

public interface ShareListener {

	void onShareSuccess();
	void onShareError();
	void onShareCancel();

}
