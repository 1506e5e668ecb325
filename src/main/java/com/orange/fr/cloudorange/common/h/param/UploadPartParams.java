/*
 * Parameter names describing one uploaded part: number, size and last-chunk flag.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum UploadPartParams {
	objectKey,
	uploadId,
	partNumber,
	isLastChunk,
	partSize
}
