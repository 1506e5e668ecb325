/*
 * Three plain file category constants with no fields or behaviour attached.
 */
package com.orange.fr.cloudorange.common.model;

public enum FileCategory {
    Picture,
    Video,
    File;
}
