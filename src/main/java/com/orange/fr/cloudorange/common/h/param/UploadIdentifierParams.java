/*
 * Parameter names pairing an object key with its upload id.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum UploadIdentifierParams {
	objectKey,
	uploadId
}
