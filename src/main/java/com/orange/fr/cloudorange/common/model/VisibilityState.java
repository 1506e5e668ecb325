/*
 * Three visibility states, hidden, shown or in progress, with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum VisibilityState {

    Hide, Show, InProgress;

}
