/*
 * Links each connection kind to a NetworkLimitationManager network type and a priority level, both
 * read through getters.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.common.support.NetworkLimitationManager.NetworkType;

public enum ConnectionType {

    CONN_2G(NetworkType.Network_2G, Priority.VERY_LOW),
    CONN_3G(NetworkType.Network_3G, Priority.LOW),
    CON_H_PLUS(NetworkType.Network_H_PLUS, Priority.MEDIUM),
    CON_4G(NetworkType.Network_4G, Priority.HIGH),
    CON_WIFI(NetworkType.Network_Wifi, Priority.HIGH),
    /**
     * This entry has no network type, so getNetwork returns null and callers must allow for that.
     */
    OFFRE_UNKNOWN(null, Priority.LOW);

    private NetworkType network;
    private Priority priority;

    private ConnectionType(NetworkType network, Priority priority) {
        this.network = network;
        this.priority = priority;
    }

    public NetworkType getNetwork() {
        return network;
    }

    public Priority getPriority() {
        return priority;
    }
}
