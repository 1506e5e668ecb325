package com.gallavio.syncml.spds;

/**
 * Stand-in for the SyncML client library's device configuration: the device id, maker and model the
 * client announces.
 */
public final class DeviceConfig {

    public String deviceId;
    public String manufacturer;
    public String model;
}
