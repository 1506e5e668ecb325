/*
 * HTTP verbs available to mediation requests; ParsedRequest defaults to GET.
 */
package com.orange.fr.cloudorange.common.h.http;

public enum HttpMethod {
	POST,
	GET,
	PUT,
	DELETE
}
