package com.orange.sync.fr.types;

/**
 * Warnings that checkBeforeSync reports; none of them stops the sync.
 */
public enum WarningType {
    SEVERAL_ORANGE_ACCOUNTS,
    MAX_DEVICE_LIMIT_REACHED,
    SMS_DIFFERENT_PHONENUMBER
}
