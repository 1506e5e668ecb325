/*
 * Lists local media types, each with a media flag, a numeric code and a mime category; fromCode
 * looks a type up by its code.
 */
package com.orange.fr.cloudorange.common.model;

public enum LocalMediaType {

    Photo(true, 1, "image"),
    Video(true, 2, "video"),
    Music(true, 3, "music"),
    Document(false, 4, null),
    All(false, 5, null);

    public boolean isMedia = false;
    public int code = 0;
    public String mimeCategory = null;

    LocalMediaType(boolean isMedia, int code, String mimeCategory) {
        this.isMedia = isMedia;
        this.code = code;
        this.mimeCategory = mimeCategory;
    }

    public static LocalMediaType fromCode(int code) {
            for (LocalMediaType item : values()) {
                if (item.code == code) {
                    return item;
                }
            }

        // A code with no matching constant, such as 0 or 6, gives null, so callers must check the
        // result.
        return null;
    }
}
