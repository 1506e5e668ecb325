/*
 * Carries the metadata of one remote file together with its local download, thumbnail and
 * offline-cache state. An instance is either built empty, with every field at its declared
 * default, or from a FileDto. The FileDto path copies the server-side metadata and resets all
 * local state to empty, zero or NotDownloaded. Every other member is a plain getter or setter that
 * stores or returns the reference as given, except setOfflineMode, which also stamps offlineDate
 * when offline mode is switched on.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.TransferStatus;

import java.util.Date;

public class FileDao {

    private String name;
    private String pathToRoot;
    private String downloadLink;
    /**
     * Set from the DTO's size field; cacheFileSize below is tracked separately and never derived
     * from it.
     */
    private long fileSize;
    private long lastModified;
    private String id;
    private int width;
    private int height;
    private int length;
    /**
     * Number of thumbnail download retries; the DTO constructor sets it to zero and only
     * setRetryDownloadThumbnail changes it.
     */
    private int retryDownloadThumbnail;
    private String artist;
    private String album;
    private String idParent;
    private String externalIdParent;
    /**
     * Local path of the downloaded file: empty after the DTO constructor, null after the default
     * one.
     */
    private String localFile;
    private String localThumb;
    private MediaType mimeType;
    private long fileTimestamp;
    private long thumbTimestamp;
    private long thumbSize;
    /**
     * Holds the DTO's createdDate as a long.
     */
    private long dateCreated;
    /**
     * Stays 0 for empty instances; the DTO constructor replaces it with the DTO's orientation.
     */
    private int orientation = 0;
    private boolean infected = false;
    /**
     * Has no initializer, so the default constructor leaves it null; only the DTO constructor sets
     * NotDownloaded.
     */
    private DownloadState status;
    private String externalId;
    /**
     * Stays 0 for empty instances; the DTO constructor copies the DTO's value.
     */
    private long shootingDate = 0;
    private String originDevice;
    private String availablePreviews;
    /**
     * Unknown only for empty instances; the DTO constructor overwrites it through
     * setTranscodingStatus.
     */
    private TransferStatus transcodingStatus = TransferStatus.Unknown;
    /**
     * Neither constructor touches this field, so it stays 0 until setCacheFileSize is called.
     */
    private long cacheFileSize;
    private boolean offlineMode;
    /**
     * Offline transfer status and failure cause keep these defaults in both constructors; only
     * their setters change them.
     */
    private SyncStatus offlineTransferStatus = SyncStatus.Unknown;
    private TransferError offlineTransferFailureCause = TransferError.None;
    /**
     * The epoch is the value until offline mode is switched on or setOfflineDate is called;
     * neither constructor changes it.
     */
    private Date offlineDate = new Date(0);
    private String cHubId;
    /**
     * Replaced by the DTO's source in the DTO constructor and left as CLOUD by the default one.
     */
    private Backend source = Backend.CLOUD;
    private int bitrate;

    /**
     * Leaves every field at its declared default: null for the strings, mimeType and status, and
     * zero for the numbers.
     */
    public FileDao() {

    }

    /**
     * Copies from the DTO through a mix of its public fields (path, size, lastModif, parentId,
     * type, createdDate, originDevice) and its getters; a null fileDto throws NullPointerException
     * at the first assignment.
     */
    public FileDao(FileDto fileDto) {
        this.pathToRoot = fileDto.path;
        this.name = fileDto.getName();
        // Fields the DTO does not carry are reset here and below: the download link and local
        // paths to empty strings, and the retry count, file and thumbnail timestamps and thumbnail
        // size to zero.
        this.downloadLink = "";
        this.fileSize = fileDto.size;
        this.lastModified = fileDto.lastModif;
        this.id = fileDto.getId();
        this.width = fileDto.getWidth();
        this.height = fileDto.getHeight();
        this.length = fileDto.getLength();
        this.retryDownloadThumbnail = 0;
        this.artist = fileDto.getArtist();
        this.album = fileDto.getAlbum();
        this.idParent = fileDto.parentId;
        // The parent's external id is filled from the DTO's external reference.
        this.externalIdParent = fileDto.getExternalRef();
        this.localFile = "";
        this.localThumb = "";
        this.mimeType = fileDto.type;
        this.fileTimestamp = 0;
        this.thumbTimestamp = 0;
        this.thumbSize = 0;
        this.dateCreated = fileDto.createdDate;
        this.orientation = fileDto.getOrientation();
        // Every file built from a DTO starts as NotDownloaded, with no DTO value consulted.
        this.status = DownloadState.NotDownloaded;
        this.infected = fileDto.isInfected();
        this.shootingDate = fileDto.getShootingDate();
        this.externalId = fileDto.getExternalId();
        // Goes through the setter, which only assigns, so the effect equals a direct assignment.
        setTranscodingStatus(fileDto.getTranscodingStatus());
        this.availablePreviews = fileDto.getAvailablePreviews();
        this.originDevice = fileDto.originDevice;
        this.bitrate = fileDto.getBitrate();
        this.source = fileDto.getSource();
        this.cHubId = fileDto.getCHubId();
    }


    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getExternalIdParent() {
        return externalIdParent;
    }

    public void setExternalIdParent(String externalRefParent) {
        this.externalIdParent = externalRefParent;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLastModified(long last_modified) {
        this.lastModified = last_modified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public int getRetryDownloadThumbnail() {
        return retryDownloadThumbnail;
    }

    public void setRetryDownloadThumbnail(int retryLoadThumb) {
        this.retryDownloadThumbnail = retryLoadThumb;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getIdParent() {
        return idParent;
    }

    public void setIdParent(String idParent) {
        this.idParent = idParent;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String local_file) {
        this.localFile = local_file;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public void setLocalThumb(String local_thumb) {
        this.localThumb = local_thumb;
    }

    public MediaType getMimeType() {
        return mimeType;
    }

    public void setMimeType(MediaType mimeType) {
        this.mimeType = mimeType;
    }

    public String getPathToRoot() {
        return pathToRoot;
    }

    public void setPathToRoot(String pathToRoot) {
        this.pathToRoot = pathToRoot;
    }

    public long getFileTimestamp() {
        return fileTimestamp;
    }

    public void setFileTimestamp(long file_timestamp) {
        this.fileTimestamp = file_timestamp;
    }

    public long getThumbTimestamp() {
        return thumbTimestamp;
    }

    public void setThumbTimestamp(long thumb_timestamp) {
        this.thumbTimestamp = thumb_timestamp;
    }

    public long getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(long thumb_size) {
        this.thumbSize = thumb_size;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public DownloadState getStatus() {
        return status;
    }

    public void setStatus(DownloadState status) {
        this.status = status;
    }

    public void setInfected(boolean infected) {
        this.infected = infected;
    }

    public boolean isInfected() {
        return infected;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public long getShootingDate() {
        return shootingDate;
    }

    public void setShootingDate(long shootingDate) {
        this.shootingDate = shootingDate;
    }

    public String getOriginDevice() {
        return originDevice;
    }

    public void setOriginDevice(String originDevice) {
        this.originDevice = originDevice;
    }

    public String getAvailablePreviews() {
        return availablePreviews;
    }

    public void setAvailablePreviews(String availablePreviews) {
        this.availablePreviews = availablePreviews;
    }

    public long getCacheFileSize() {
        return cacheFileSize;
    }

    /**
     * Switching on stamps offlineDate with the current time on each call, so calling it again with
     * true moves the date forward; switching off keeps the last date.
     */
    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
        if (offlineMode) {
            this.offlineDate = new Date();
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineTransferStatus(SyncStatus status) {
        this.offlineTransferStatus = status;
    }

    public SyncStatus getOfflineTransferStatus() {
        return offlineTransferStatus;
    }

    public void setOfflineTransferFailureCause(TransferError failureCause) {
        this.offlineTransferFailureCause = failureCause;
    }

    public TransferError getOfflineTransferFailureCause() {
        return offlineTransferFailureCause;
    }

    public void setCacheFileSize(long cacheFileSize) {
        this.cacheFileSize = cacheFileSize;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this instance.
     */
    public Date getOfflineDate() {
        return offlineDate;
    }

    /**
     * Overwrites the stamp set by setOfflineMode(true); when both are applied, call setOfflineMode
     * first, or this date is replaced by the current time.
     */
    public void setOfflineDate(Date offlineDate) {
        this.offlineDate = offlineDate;
    }

    public TransferStatus getTranscodingStatus() {
        return transcodingStatus;
    }

    /**
     * Stores the value unchecked, including null.
     */
    public void setTranscodingStatus(TransferStatus transcodingStatus) {
        this.transcodingStatus = transcodingStatus;
    }

    public String getCHubId() {
        return cHubId;
    }

    public void setCHubId(String chubId) {
        this.cHubId = chubId;
    }

    /**
     * Returns the stored field directly, unlike FolderDao, which derives the backend from
     * externalId.
     */
    public Backend getSource() {
        return source;
    }

    public void setSource(Backend source) {
        this.source = source;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Lists every field in declaration order, local and offline state included.
     */
    @Override
    public String toString() {
        return "FileDao [name=" + name + ", pathToRoot=" + pathToRoot + ", downloadLink=" + downloadLink
                + ", fileSize=" + fileSize + ", lastModified=" + lastModified + ", id=" + id + ", width=" + width
                + ", height=" + height + ", length=" + length + ", retryDowloadThumbnail=" + retryDownloadThumbnail
                + ", artist=" + artist + ", album=" + album + ", idParent=" + idParent + ", externalIdParent="
                + externalIdParent + ", localFile=" + localFile + ", localThumb=" + localThumb + ", mimeType="
                + mimeType + ", fileTimestamp=" + fileTimestamp + ", thumbTimestamp=" + thumbTimestamp + ", thumbSize="
                + thumbSize + ", dateCreated=" + dateCreated + ", orientation=" + orientation + ", infected="
                + infected + ", status=" + status + ", externalId=" + externalId + ", shootingDate=" + shootingDate
                + ", originDevice=" + originDevice + ", availablePreviews=" + availablePreviews
                + ", transcodingStatus=" + transcodingStatus + ", cacheFileSize=" + cacheFileSize + ", offlineMode="
                + offlineMode + ", offlineTransferStatus=" + offlineTransferStatus + ", offlineTransferFailureCause="
                + offlineTransferFailureCause + ", offlineDate=" + offlineDate
                + ", cHubId=" + cHubId + ", source=" + source + ", bitrate=" + bitrate + "]";
    }

}
