/*
 * Serializable pair of source and destination path strings; only setters are defined on it.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class PathPairDto implements Serializable {

    private String source;
    private String destination;

    public void setSource(String source)
    {
        this.source = source;
    }
    public void setDestination(String destination)
    {
        this.destination = destination;
    }
}
