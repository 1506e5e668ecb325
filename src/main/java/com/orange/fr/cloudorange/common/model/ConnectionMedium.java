/*
 * Tells whether the device is connected through Wifi, Mobile, or not at all.
 */
package com.orange.fr.cloudorange.common.model;

public enum ConnectionMedium {
    Wifi,
    Mobile,
    None;
}
