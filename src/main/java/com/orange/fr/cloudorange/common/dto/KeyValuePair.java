package com.orange.fr.cloudorange.common.dto;

/**
 * Basic value object to store a key and its value as a pair.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class KeyValuePair<K, V> {
    /**
     * Public mutable fields; both stay null until assigned.
     */
    public K key;
    public V value;

    public KeyValuePair() {
    }
}
