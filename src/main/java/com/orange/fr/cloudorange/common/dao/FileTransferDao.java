/*
 * Describes one queued file transfer: its action, its local and remote locations, progress sizes,
 * status and failure cause, the worker thread and retry count, and multipart upload identifiers.
 * Identity rests on id alone, since equals and hashCode use only id. compareTo orders transfers by
 * action code first and id second, so a sorted collection groups transfers by action.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.UploadStatus;
import com.orange.fr.cloudorange.common.model.Universe;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements raw Comparable, so compareTo accepts any Object and throws ClassCastException for
 * anything other than a FileTransferDao.
 */
public class FileTransferDao implements Serializable, Comparable {
    private long id;
    private TransferCategory action;
    private String name;
    private String uri;
    private String fileId;
    private String destination;
    /**
     * The universe stays INVALID until setUniverse is called.
     */
    private Universe universe = Universe.INVALID;
    /**
     * A new transfer starts Waiting, with no failure and no upload stage.
     */
    private SyncStatus status = SyncStatus.Waiting;
    private TransferError failureCause = TransferError.None;
    private UploadStatus stage = UploadStatus.None;
    /**
     * Both sizes start at -1 until set.
     */
    private long size = -1;
    private long sizeToTransfer = -1;
    /**
     * The epoch is the end date until setEndDate is called.
     */
    private Date endDate = new Date(0);
    private MediaType fileType;
    private String thumbUri;
    /**
     * Not started, with thread id 0, until the setters change them.
     */
    private boolean isStarted = false;
    private long threadId = 0;
    /**
     * Set to the time this instance was constructed.
     */
    private Date addDate = new Date(); // add date;
    /**
     * Starts at 0 and changes only through setRetryCount; nothing in this class increments it.
     */
    private int retryCount = 0;
    /**
     * Multipart identifiers stay null until setUploadId and setObjectKey are called.
     */
    private String uploadId = null;
    private String objectKey = null;
    private String remotePath;
    private String localPath;
    private Backend source = Backend.CLOUD;

    @Override
    public int compareTo(Object o) {
        // Delegates to compareByUniverseThenId after the cast.
        return compareByUniverseThenId((FileTransferDao) o);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public TransferCategory getAction() {
        return action;
    }

    public void setAction(TransferCategory action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Universe getUniverse() {
        return universe;
    }

    public void setUniverse(Universe universe) {
        this.universe = universe;
    }


    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public SyncStatus getStatus() {
        return status;
    }

    public void setStatus(SyncStatus status) {
        this.status = status;
    }

    public TransferError getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(TransferError failureCause) {
        this.failureCause = failureCause;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSizeToTransfer() {
        return sizeToTransfer;
    }

    public void setSizeToTransfer(long sizeToTransfer) {
        this.sizeToTransfer = sizeToTransfer;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public MediaType getFileType() {
        return fileType;
    }

    public void setFileType(MediaType fileType) {
        this.fileType = fileType;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }


    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public UploadStatus getStage() {
        return stage;
    }

    public void setStage(UploadStatus stage) {
        this.stage = stage;
    }

    public Backend getSource() {
        return source;
    }

    public void setSource(Backend source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Leaves out retryCount, remotePath, localPath and source, and prints status and stage
        // together as status/stage.
        return "FileTransfertDao {" +
                "id=" + id +
                ", action=" + action +
                ", name=" + name +
                ", uri=" + uri +
                ", fileId=" + fileId +
                ", universe=" + universe +
                ", destination=" + destination +
                ", status=" + status + "/" + stage +
                ", failureCause=" + failureCause +
                ", size=" + size +
                ", sizeToTransfer=" + sizeToTransfer +
                ", endDate=" + endDate +
                ", fileType=" + fileType +
                ", thumbUri=" + thumbUri +
                ", isStarted=" + isStarted +
                ", threadId=" + threadId +
                ", addDate=" + addDate +
                ", objectKey=" + objectKey +
                ", uploadId=" + uploadId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Changing any field except id leaves equality and the hash unchanged, so an instance can
        // be updated while held in a hash set or map; changing id cannot be done that way.
        return (o instanceof FileTransferDao) && ((FileTransferDao) o).id == this.id;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal string of id, which stays consistent with equals because both depend
        // only on id.
        return String.valueOf(id).hashCode();
    }

	/*
     *  Compare by action code, then id.
	 */

    public int compareByUniverseThenId(FileTransferDao o) {
        // Both transfers must have an action set, since a null action throws NullPointerException
        // here. Example: action codes 2 and 1 give 1, so the first sorts after the second; equal
        // codes with ids 5 and 9 give -4.
        if (this.getAction().code == o.getAction().code) {
            return (int) (this.getId() - o.getId());     // explicit cast
        }
        else
            return this.getAction().code - o.getAction().code;
    }

}
