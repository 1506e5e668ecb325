/*
 * Parameter names for streaming a file, with a range and a redirect-on-error flag.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum FileStreamParams {
	fileId,
	redirectOnError,
	range
}
