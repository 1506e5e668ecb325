package com.orange.sync.fr.types;

/**
 * Backend environments of the sync SDK; SyncConfig.setEnvironment maps each one to its base URL.
 */
public enum Environment {
    DEV,
    TB1,
    TB2,
    SNCR,
    PREPROD,
    PROD
}
