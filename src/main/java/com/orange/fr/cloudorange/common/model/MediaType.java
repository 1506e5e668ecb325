/*
 * Media kinds, each with a name used in API data, capability flags and a display label. fromName
 * turns a type string into a kind, first by exact constant name and then by keywords.
 */
package com.orange.fr.cloudorange.common.model;

public enum MediaType {

    Photo("IMAGE", true, true, true, "photo"), 
    Video("VIDEO", true, true, false, "video"), 
    Music("AUDIO", true, false, false, "music"), 
    Document("DOC", false, false, true, "doc");

    private String apiName;
    private boolean previewable;
    private boolean streamable;
    private boolean sortable;
    private String label;

    /**
     * The displayable and decodable arguments are stored as previewable and streamable.
     */
    private MediaType(String apiName, boolean displayable, boolean decodable, boolean sortable, String label) {
        this.apiName = apiName;
        this.previewable = displayable;
        this.streamable = decodable;
        this.sortable = sortable;
        this.label = label;
    }

    public String getApiName() {
        return this.apiName;
    }

    public boolean isPreviewable() {
        return previewable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public String getLabel() {
        return label;
    }

    /**
     * null gives null, and an exact constant name such as "Video" matches through valueOf. Any
     * other text is lower-cased and searched in the order video, audio or music, then image,
     * picture or photo, so "video/mp4" gives Video, "IMAGE" gives Photo and "application/pdf"
     * falls back to Document.
     */
    public static MediaType fromName(String typeName) {
        MediaType type = null;
        try {
            type = typeName == null ? null : MediaType.valueOf(typeName);
        } catch (Exception e) {
            type = MediaType.Document;
            final String name = typeName.toLowerCase();
            if (name.contains("video")) {
                type = MediaType.Video;
            } else if (name.contains("audio") || name.contains("music")) {
                type = MediaType.Music;
            } else if (name.contains("image") || name.contains("picture") || name.contains("photo")) {
                type = MediaType.Photo;
            }
        }
        return type;
    }
}
