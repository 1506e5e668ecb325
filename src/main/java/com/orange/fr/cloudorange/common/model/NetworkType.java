/*
 * Plain WAN, LAN and UNDEFINED values, separate from the NetworkType in NetworkLimitationManager.
 */
package com.orange.fr.cloudorange.common.model;

public enum NetworkType {

    WAN, LAN, UNDEFINED;
}
