/*
 * Storage kinds that a preference key names through its storageType field.
 */
package com.orange.fr.cloudorange.common.model;

public enum StorageType {
    SharedPreferences,
    ObscuredSharedPreferences,
    DatabaseSharedPreferences
}
