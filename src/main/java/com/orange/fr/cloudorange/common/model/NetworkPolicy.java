/*
 * Two plain constants with no fields; their callers give them meaning.
 */
package com.orange.fr.cloudorange.common.model;

public enum NetworkPolicy {
    WifiOnly,
    WifiAnd3G;
}
