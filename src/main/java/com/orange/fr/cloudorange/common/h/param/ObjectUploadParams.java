/*
 * Parameter names identifying an upload by object key and upload id.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ObjectUploadParams {
	objectKey,
	uploadId
}
