/*
 * Two display layouts, list and grid, with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum LayoutMode {

    List,
    Grid;
}
