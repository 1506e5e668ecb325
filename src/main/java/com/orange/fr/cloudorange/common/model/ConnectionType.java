package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.common.helpers.NetworkHelper.NetworkKind;

/**
 * OFFRE_UNKNOWN has no NetworkKind, so getNetwork can return null; 4G and Wi-Fi share HIGH
 * priority.
 */
public enum ConnectionType {

    CONN_2G(NetworkKind.Network_2G, Priority.VERY_LOW),
    CONN_3G(NetworkKind.Network_3G, Priority.LOW),
    CON_H_PLUS(NetworkKind.Network_H_PLUS, Priority.MEDIUM),
    CON_4G(NetworkKind.Network_4G, Priority.HIGH),
    CON_WIFI(NetworkKind.Network_Wifi, Priority.HIGH),
    OFFRE_UNKNOWN(null, Priority.LOW);

    private NetworkKind network;
    private Priority priority;

    private ConnectionType(NetworkKind network, Priority priority) {
        this.network = network;
        this.priority = priority;
    }

    public NetworkKind getNetwork() {
        return network;
    }

    public Priority getPriority() {
        return priority;
    }
}
