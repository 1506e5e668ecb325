/*
 * Holds a multipart upload session: the upload id, the object key and the list of parts.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;
import java.util.List;

public class UploadSession implements Serializable {

    private String uploadId;

    private String objectKey;

    /**
     * Stays null until setParts is called; the list passed in is stored as given, not copied.
     */
    private List<Part> parts;

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public List<Part> getParts() {
        return parts;
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    /**
     * One part of the session, identified by partNumber, with its epart, etag and byte size.
     */
    public static class Part implements Serializable {
        private int partNumber;

        private String epart;

        private String etag;

        private long size;

        public int getPartNumber() {
            return partNumber;
        }

        public void setPartNumber(int partNumber) {
            this.partNumber = partNumber;
        }

        public void setEpart(String epart) {
            this.epart = epart;
        }

        public String getEtag() {
            return etag;
        }

        public void setEtag(String etag) {
            this.etag = etag;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
