/*
 * Classifies an error as out-of-memory or as unknown.
 */
package com.orange.fr.cloudorange.common.model;

public enum ErrorType {

    OutOfMemory,
    Unknown
}
