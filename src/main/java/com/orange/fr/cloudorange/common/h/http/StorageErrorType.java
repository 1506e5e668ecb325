/*
 * Storage failure categories: space exhausted, or any other cause.
 */
package com.orange.fr.cloudorange.common.h.http;

public enum StorageErrorType {
	NO_SPACE_LEFT,
	OTHER
}
