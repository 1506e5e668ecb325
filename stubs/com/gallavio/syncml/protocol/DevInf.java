package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf device information: maker, model, OEM, firmware,
 * software and hardware versions, device id and type, flags, datastores ({@link DataStore}) and
 * extensions ({@link Extension}).
 */
public final class DevInf {

    public String manufacturer;
    public String model;
    public String oem;
    public String firmwareVersion;
    public String softwareVersion;
    public String hardwareVersion;
    public String deviceId;
    public String deviceType;
    public boolean utc;
    public boolean largeObjects;
    public boolean numberOfChanges;
    public Vector dataStores;
    public Vector extensions;

    public boolean isUtc() {
        return utc;
    }

    public boolean supportsLargeObjects() {
        return largeObjects;
    }

    public boolean supportsNumberOfChanges() {
        return numberOfChanges;
    }
}
