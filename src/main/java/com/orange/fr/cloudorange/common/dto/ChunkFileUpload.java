/*
 * Describes one part of a chunked file upload: its part number, starting offset and size, epart,
 * owning file id, and the path of the temporary file that holds its bytes. toChunkUploadDao maps
 * it to the ChunkUploadDao form.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.dao.ChunkUploadDao;
import com.orange.fr.cloudorange.common.model.TaskState;

/**
 *
 * Object contains all information to upload chunk file
 *
 */
public class ChunkFileUpload {

    private int partNumber;
    private long seekBegin;
    private long size;
    private String epart;

    /**
     * Starts as WAITING, and toChunkUploadDao passes this value on.
     */
    private TaskState status = TaskState.WAITING;
    private String fileId;
    /** Temporary file holding the bytes of this chunk */
    private String path;

    /*
     * SETTER / GETTER
     */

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

    public String getEpart() {
        return epart;
    }

    public void setEpart(String epart) {
        this.epart = epart;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Copies status, fileId, partNumber, seekBegin and size into a new ChunkUploadDao. epart and
     * path are not carried over, so the DAO alone cannot restore them.
     */
    public ChunkUploadDao toChunkUploadDao() {
        ChunkUploadDao chunkUploadDao = new ChunkUploadDao();
        chunkUploadDao.setStatus(this.status);
        chunkUploadDao.setFileId(this.fileId);
        chunkUploadDao.setPartNumber(this.partNumber);
        chunkUploadDao.setSeekBegin(this.seekBegin);
        chunkUploadDao.setSize(this.size);
        return chunkUploadDao;
    }

    @Override
    public String toString() {
        return "ChunkFileUploadDto [partNumber=" + partNumber + ", seekBegin=" + seekBegin + ", size=" + size + "]";
    }

}
