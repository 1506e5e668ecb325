/*
 * Holds the state of one part of a chunked file upload: the owning file id, the part number, the
 * seekBegin and size values, an epart string and a TaskState. All fields have plain unchecked
 * setters, and only status has a default.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.TaskState;

public class ChunkUploadDao {

    private String fileId;
    private int partNumber;
    private long seekBegin;
    private long size;
    private String epart;

    /**
     * Every new chunk starts as TaskState.WAITING, while the string and number fields start null
     * or zero until set.
     */
    private TaskState status = TaskState.WAITING;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public long getSeekBegin() {
        return seekBegin;
    }

    public void setSeekBegin(long seekBegin) {
        this.seekBegin = seekBegin;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public String getEpart() {
        return epart;
    }

    public void setEpart(String epart) {
        this.epart = epart;
    }

    @Override
    public String toString() {
        // Labels the object ChunkFileUploadDao and the status chunkFileStatus, so log lines show
        // those names rather than the class and field names.
        return "ChunkFileUploadDao{" +
                "fileId='" + fileId + '\'' +
                ", partNumber=" + partNumber +
                ", seekBegin=" + seekBegin +
                ", size=" + size +
                ", epart='" + epart + '\'' +
                ", chunkFileStatus=" + status +
                '}';
    }
}
