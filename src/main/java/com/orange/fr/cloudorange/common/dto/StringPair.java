/*
 * A mutable, serializable holder of two strings, both null until set. equals is not overridden, so
 * two pairs compare by identity.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class StringPair implements Serializable{
    private String first;
    private String second;


    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
