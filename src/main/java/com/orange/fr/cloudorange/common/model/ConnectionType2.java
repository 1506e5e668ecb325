package com.orange.fr.cloudorange.common.model;

/**
 * Kind of network connection, with None meaning no connection.
 */
public enum ConnectionType2 {
    Wifi,
    Mobile,
    None;
}
