/*
 * Five transfer outcomes; the names mix upper and lower case, so valueOf needs exact spelling.
 */
package com.orange.fr.cloudorange.common.model;

public enum TransferStatus {
    Unknown, ONGOING, done, partial, failed;

}
