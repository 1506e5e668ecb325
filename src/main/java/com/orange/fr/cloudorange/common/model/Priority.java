/*
 * Four priority levels declared lowest to highest, so ordinal comparison matches priority.
 */
package com.orange.fr.cloudorange.common.model;

public enum Priority {
    VERY_LOW, LOW, MEDIUM, HIGH
}
