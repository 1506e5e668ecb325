/*
 * Two plain constants with no fields, methods or ordering rules.
 */
package com.orange.fr.cloudorange.common.model;

public enum SyncMode {
    Automatic,
    Manual;
}
