/*
 * Sends one part of a multipart upload as a multipart POST with retries off, to the
 * middleUpDownCloudUrl resource under UpDownCloud/uploadPart, and reads the part's ETag from the
 * reply. The constructor fixes the progress listener and the part's byte length. uploadStream
 * attaches the body stream, a Content-MD5 header and this object as the progress listener, so it
 * has to be called before sending. Progress the parent reports through onProgress is forwarded to
 * the FileProgressListener together with the fixed length.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.NameDto;
import com.orange.fr.cloudorange.common.api.upload.ProgressListener;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.UploadPartParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.services.fileTransfer.FileProgressListener;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class UploadPartMediation extends ParsedRequest implements ProgressListener {

    private static final AppLogger logger = AppLogger.forClass(UploadPartMediation.class);

    private FileProgressListener fileTransfer;
    /**
     * This is the part length in bytes, used both as the stream length and as the total in every
     * progress callback.
     */
    private long contentLength;

    @Override
    protected Serializable parseJson(JSONObject response) {
        return parseUploadPartResponse(response);
    }

    public UploadPartMediation(FileProgressListener fileTransfer, long contentLength) {
        super(true, HttpMethod.POST);
        this.fileTransfer = fileTransfer;
        this.contentLength = contentLength;
        this.retryEnabled = false;
        multipart = true;
    }

    /**
     * Any failure while attaching the stream or header is logged and swallowed, so the caller is
     * not told. contentEtag goes into Content-MD5 as given.
     */
    public void uploadStream(InputStream in, String contentEtag) {
        try {
            this.setFile(in, contentLength);
            setHeader("Content-MD5", contentEtag);
            this.setProgressListener(this);
        } catch (Exception e) {
            logger.error("", "", e);
        }
    }


    @Override
    protected String getRequestName() {
        return "uploadPart";
    }

    @Override
    protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl);
    }

    @Override
    protected List<UploadPartParams> getRequiredParameters() {
        return Arrays.asList(
            UploadPartParams.objectKey,
            UploadPartParams.partNumber,
            UploadPartParams.uploadId,
            UploadPartParams.partSize
        );
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    public void onProgress(long len) {
        // len is passed through unchanged, with the part length as the total; for example 4096 of
        // 5242880 bytes.
        fileTransfer.onProgress(len, contentLength);
    }

    protected String getPath() {
        return "UpDownCloud/uploadPart";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

    /**
     * A null response gives null. A reply with no ETag key gives a NameDto whose name is left
     * unset.
     */
    protected NameDto parseUploadPartResponse(JSONObject response) {

        try {

            NameDto dto = null;
            if (response != null) {
                dto = new NameDto();
                if (response.has("ETag")) {
                    dto.setName(response.getString("ETag"));
                }
            }
            return dto;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows the original exception, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
