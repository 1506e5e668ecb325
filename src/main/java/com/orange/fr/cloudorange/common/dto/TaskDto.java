/*
 * Turns a stored file-info record into a serializable task with an id, a label taken from the
 * record's file id, a type and a payload. For SHARE records the stored value is parsed as a
 * PagedEntriesDto entry; every other type keeps the raw value.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.dao.FileInfoDao;

import org.json.JSONException;

import java.io.Serializable;

public class TaskDto implements Serializable {

    private String taskId;
    private String label;
    private FileInfoDao.FileInfoType type;
    private Object payload;

    /**
     * The payload's runtime class depends on type: an Entry for SHARE, otherwise whatever getValue
     * returns, so callers must check getType before casting.
     */
    public TaskDto(FileInfoDao fileInfoDao) {
        this.taskId = fileInfoDao.getId();
        this.label = fileInfoDao.getIdFile();

        this.type = fileInfoDao.getType();
        if (this.type != FileInfoDao.FileInfoType.SHARE) {
            this.payload = fileInfoDao.getValue();
        } else {
            try {
                this.payload = PagedEntriesDto.Entry.fromJson(fileInfoDao.getValue());
            } catch (JSONException e) {
                // payload stays null when the value is not valid JSON
            }
        }
    }

    public FileInfoDao.FileInfoType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
