/*
 * Represents one local file offered for selection or upload, built either from explicit values or
 * from a cursor row read through MediaProjections. From a cursor, documents (and the All type)
 * take the stored MIME type or guess it from the name, and get a contentUri built from the
 * thumbnail prefix and the path. Other types keep the category MIME type and record fakePath. The
 * three-argument constructor also links the file to a parent folder, using the parent's current
 * count as the position. As a leaf, its count and total count are 1, and setCount does nothing.
 */
package com.orange.fr.cloudorange.common.dto.item;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.MediaProjections;
import com.orange.fr.cloudorange.common.model.LocalMediaType;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.Date;

public class FileItem extends MediaItem {

    private static final AppLogger logger = AppLogger.forClass(FileItem.class);
    private long size;
    private String mimeType;
    private String localThumb;
    private String uri;
    private String contentUri;
    private int position;
    private String album;
    private String artist;
    private int orientation;
    private Date dateTaken;
    private String fakePath;
    private String prefix; // cloud sub-folder the file is uploaded into, "/" for the root

    public FileItem(String id, String path, String name, String uri, long size,
                    String mimeType, String contentUri) {
        this.id = id;
        this.path = path;
        this.name = name;
        this.uri = uri;
        this.size = size;
        this.mimeType = mimeType;
        this.contentUri = contentUri;
        // -1 marks a file that has no position in a parent folder.
        this.position = -1;

    }

    /**
     * A null cursor leaves every field at its Java default, so position stays 0, not -1. Otherwise
     * the dataType code must resolve to a non-null LocalMediaType, because its mimeCategory and
     * isMedia are read.
     */
    public FileItem(Cursor cursor) {
        if (cursor != null) {
            mediaType = LocalMediaType.fromCode(cursor.getInt(cursor.getColumnIndex("dataType")));
            id = MediaProjections.getString("_id", cursor);
            name = MediaProjections.getString("name", cursor);
            uri = MediaProjections.getString("uri", cursor);
            size = MediaProjections.getLong("size", cursor);
            path = MediaProjections.getString("path", cursor);
            orientation = MediaProjections.getInt("orientation", cursor);
            album = MediaProjections.getString("album", cursor);
            artist = MediaProjections.getString("artist", cursor);
            contentUri = uri;
            // This default is the media type's category. For documents it is replaced just below.
            mimeType = mediaType.mimeCategory;
            position = -1;
            dateTaken = MediaProjections.getDate("dateTaken", cursor);
            if (mediaType == LocalMediaType.Document || mediaType == LocalMediaType.All) {
                mimeType = MediaProjections.getString("mime", cursor);
                // When the row has no MIME type, it is guessed from the file name.
                if (mimeType == null) {
                    mimeType = CloudUtils.getFileTypeFromName(name, MyCo.getAppContext());
                }
                // Lowercasing happens only when a value was found, since both the row and the
                // guess can give null.
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase();
                }
                // Replaces the uri copied above with the thumbnail prefix followed by the local
                // path.
                contentUri = MediaContent.getThumbPrefix() + path;
            } else {
                fakePath = MediaProjections.getString("fakePath", cursor);
            }
        }
    }

    public FileItem(Cursor cursor, FolderItem parent, boolean includeAllMedia) {
        this(cursor);

        if (parent != null) {
            // The position is the parent's count at this moment. For a FolderItem whose count is
            // -1 under a media filter, this triggers a provider query. The file is not added to
            // the parent's children here.
            setPosition(parent.getCount());
            setParent(parent);
        }

        // Media files swap their path for fakePath. The cursor check matters because a null cursor
        // leaves mediaType null, and the && stops before it is read.
        if (includeAllMedia && cursor != null && mediaType.isMedia) path = MediaProjections.getString("fakePath", cursor);

    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFileName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentUri() {
        return contentUri;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * A single file always counts as one item.
     */
    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void setCount(int count) {
        logger.trace("Trying to set a count on a file. Does nothing");
    }

    @Override
    public int getTotalCount() {
        return 1;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the cloud upload prefix, not the local parent's path, and is null until setPrefix is
     * called.
     */
    public String getParentPath() {
        return prefix;
    }

    /**
     * A local file has no upload under way yet.
     */
    public UploadStatus getStage() {
        return UploadStatus.None;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

}
