/*
 * Streams an input stream as a single-use HTTP request body of a length the caller gives. While
 * the body is written, the running byte count is reported to a ProgressListener.
 */
package com.orange.fr.cloudorange.common.api.upload;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class FileUploadEntity extends AbstractHttpEntity implements Cloneable {
    protected final InputStream content;
    private static final AppLogger LOGGER = AppLogger.forClass(FileUploadEntity.class);
    private final ProgressListener listener;
    /**
     * Set by the caller and returned as-is by getContentLength; it is not checked against the
     * bytes actually read.
     */
    private long length;
    private long bytesWritten;

    public FileUploadEntity(final InputStream filein, final String contentType, ProgressListener mListener, long length) {
        super();
        if (filein == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.content = filein;
        this.listener = mListener;
        this.bytesWritten = 0L;
        this.length = length;

        setContentType(contentType);
    }

    /**
     * Not repeatable because writeTo consumes and closes the stream, so the body cannot be sent
     * twice.
     */
    public boolean isRepeatable() {
        return false;
    }

    public long getContentLength() {
        LOGGER.info("getContentLength", "Size of file : " + length);
        return length;
    }

    public InputStream getContent() {
        return content;
    }

    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = content;
        try {
            byte[] tmp = new byte[4096];
            int l;
            // Copies the stream in 4096-byte chunks and reports the total after each chunk. A
            // 10000-byte stream read in full chunks reports 4096, then 8192, then 10000.
            while ((l = instream.read(tmp)) != -1) {
                outstream.write(tmp, 0, l);
                bytesWritten += l;
                listener.onProgress(bytesWritten);

            }
            outstream.flush();
        } finally {
            // The input stream is closed even when a read or a write fails.
            instream.close();
        }
    }

    public boolean isStreaming() {
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
