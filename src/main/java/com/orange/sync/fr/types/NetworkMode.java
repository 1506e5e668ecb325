package com.orange.sync.fr.types;

/**
 * Networks a sync may use: Wi-Fi only, or Wi-Fi and mobile data. The name is what the prefs send
 * to the backend as "nm".
 */
public enum NetworkMode {
    WIFI_ONLY,
    ALL
}
