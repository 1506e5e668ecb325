/*
 * Lists the value types a preference key can declare for its stored value.
 */
package com.orange.fr.cloudorange.common.model;

public enum DataType {
    Integer,
    Boolean,
    String,
    Float,
    Long;
}
