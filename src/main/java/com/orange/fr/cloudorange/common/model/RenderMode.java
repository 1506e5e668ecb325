/*
 * Two rendering modes as plain values with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum RenderMode {

    VLC_MODE,NATIF_MODE;

}
