/*
 * Fixed media renditions, each with a width and height bound and a file extension. Thumbnail sizes
 * also carry an integer quality, and video sizes carry a Priority. findBy maps an extension plus
 * exact dimensions back to a constant. The two string methods print the dimensions in opposite
 * orders. Undefined has zero dimensions and no extension.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

public enum MediaSize {

    /**
     * 72x72 MAX
     * Format disponible : PNG
     */
    TinyThumbnail(72, 72, "png", 16),

    /**
     * 108x108 MAX
     * Format disponible : JPG
     */
    SmallThumbnail(108, 108, "jpg", 32),

    /**
     * 144x144 MAX
     * Formats disponibles : JPG
     */
    Thumbnail(144, 144, "jpg", 64),

    /**
     * 288x288 MAX
     * Formats disponibles : JPG
     */
    LargeThumbnail(288, 288, "jpg", 128),

    /**
     * 480x480 MAX
     * Format disponible : JPG
     */
    Small(480, 480, "jpg"),

    /**
     * 800x800 MAX
     * Format disponible : JPG
     */
    Medium(800, 800, "jpg"),

    /**
     * 1500x1500 MAX
     * Format disponible : JPG
     */
    Large(1500, 1500, "jpg"),

    /**
     * 240p
     * Format disponible : MP4
     */
    Video240P(426, 240, "mp4", Priority.LOW),

    /**
     * 360p
     * Format disponible : MP4
     */
    Video360P(640, 360, "mp4", Priority.MEDIUM),

    /**
     * 480p
     * Format disponible : MP4
     */
    Video480P(854, 480, "mp4", Priority.MEDIUM),

    /**
     * 720p
     * Format disponible : MP4
     */
    Video720P(1280, 720, "mp4", Priority.HIGH),

    /**
     * Its null extension keeps findBy from ever returning it, and findBy also excludes it by name.
     */
    Undefined(0,0,null);

    private static final AppLogger logger = AppLogger.forClass(MediaSize.class);

    private int width;
    private int height;
    private String extension;
    /**
     * Set only by the four thumbnail constants; every other constant keeps the default 0.
     */
    private int quality;
    /**
     * Set only by the four video constants; it stays null for images and Undefined.
     */
    private Priority videoQuality;

    public int getQuality() {
        return quality;
    }

    MediaSize(int width, int height, String extension) {
        this.width = width;
        this.height = height;
        this.extension = extension;
    }

    MediaSize(int width, int height, String extension, int quality) {
        this.width = width;
        this.height = height;
        this.extension = extension;
        this.quality = quality;
    }

    MediaSize(int width, int height, String extension, Priority videoQuality) {
        this.width = width;
        this.height = height;
        this.extension = extension;
        this.videoQuality = videoQuality;
    }

    /**
     * Puts height first, so Video720P gives "720x1280", while toSizeString gives "1280x720".
     */
    @Override
    public String toString() {
        return "" + height + "x" + width;
    }

    /**
     * Needs an exact match on extension, width and height, and no two constants share all three,
     * so at most one matches. It returns null when none match, for example ("jpg", 100, 100); a
     * null extension never matches.
     */
    public static MediaSize findBy(String extension, int width,int height){
        MediaSize result = null;

        for(MediaSize elt : MediaSize.values()){
            if((elt.extension != null) && elt.extension.equals(extension)){
                if((elt != MediaSize.Undefined) && (elt.height == height) && (elt.width == width)){
                    result = elt;
                }
            }
        }

        return result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Video480P gives 854; the square image sizes return their side.
     */
    public int getMaxDimension(){
    	return Math.max(width,height);
    }

    public String toSizeString(){
        return "" + width + 'x' + height;
    }

    public String getExtension() {
        return extension;
    }

    public Priority getVideoQuality() {
        return videoQuality;
    }
}
