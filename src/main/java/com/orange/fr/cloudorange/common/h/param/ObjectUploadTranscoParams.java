/*
 * Object key and upload id parameter names, plus a forceTransco flag.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ObjectUploadTranscoParams {
	objectKey,
	uploadId,
	forceTransco
}
