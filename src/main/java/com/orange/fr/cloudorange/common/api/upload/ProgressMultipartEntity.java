/*
 * Multipart request body that reports upload progress. writeTo wraps the output stream in
 * ProgressOutputStream, which forwards every write and passes the running byte total to the
 * listener. The callback is skipped when the listener is null.
 */
package com.orange.fr.cloudorange.common.api.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity{
    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener mListener) {
        super();
        this.listener = mListener;
    }

    public void writeTo(OutputStream outstream) throws IOException {
      super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener mListener) {
            super(out);
            this.listener = mListener;
            bytesWritten = 0L;
        }

        /**
         * Writes the whole slice straight to the wrapped stream instead of using
         * FilterOutputStream's byte-by-byte default, so each call counts its bytes once.
         * write(byte[]) also routes here.
         */
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            bytesWritten += length;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }

        @Override public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten+=1;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }
    }


}
