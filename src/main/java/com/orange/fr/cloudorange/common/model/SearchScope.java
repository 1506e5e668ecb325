/*
 * Lists search scopes, including a case for having no connection.
 */
package com.orange.fr.cloudorange.common.model;

public enum SearchScope {

    None,
    Current,
    All,
    NoConnection
}
