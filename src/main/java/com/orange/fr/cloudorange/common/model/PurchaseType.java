/*
 * Three purchase kinds as plain values with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum PurchaseType {
    MoreStorageOption,
    PremiumOption,
    Subscription
}
