/*
 * Lists file actions, each with an enabled flag set per constant; the flag is a public field that
 * is not final.
 */
package com.orange.fr.cloudorange.common.model;

public enum FileAction {

    NONE(true),
    FACEBOOK(false),
    COPY_PASTE(false),
    SMS_MULTI_CONTENT(false),
    MAIL_MULTI_CONTENT(false),
    DOWNLOAD_MULTI_CONTENT(true),
    DELETE(true),
    RENAME(false),
    OFFLINE(true),
    MOVE(true),
    COPY(true);

    public boolean enabled;

    private FileAction(boolean enabled) {
        this.enabled = enabled;
    }
}
