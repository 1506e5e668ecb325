/*
 * Sends the POST that completes a multipart upload and reads the JSON reply as storage usage. The
 * constructor turns a map of part numbers to ETags into an XML CompleteMultipartUpload body and
 * adds two device headers. The request needs objectKey, uploadId and a session, goes to the
 * middleUpDownCloudUrl resource under UpDownCloud/completeUpload, and has retries turned off.
 */
package com.orange.fr.cloudorange.common.api.request;

import android.os.Build;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.StorageInfoDto;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.ObjectUploadTranscoParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CompleteUploadMediation extends ParsedRequest {

    private static final AppLogger logger = AppLogger.forClass(CompleteUploadMediation.class);

    /**
     * Maps each part number to its ETag. The body is built once in the constructor, so changes
     * made to the map later do not reach the request.
     */
    private Map<Integer, String> partETags;

    @Override
    protected Serializable parseJson(JSONObject response) {
        return parseCompleteUploadResponse(response);
    }
    
    public CompleteUploadMediation(Map<Integer, String> partETags) {
        super(true, HttpMethod.POST);
        this.retryEnabled = false;
        this.multipart = false;
        this.partETags = partETags;
        // This has to run after partETags is assigned, because validateRequiredParameters reads
        // it; a null map throws NullPointerException here.
        this.setXmlBody(validateRequiredParameters());
        setHeader("OriginDevice", Build.MANUFACTURER+"_"+Build.MODEL);
        setHeader("deviceType", DeviceInfo.isSmartphone() ? "MOBILE_ANDROID" : "TAB_ANDROID");
    }

    /**
     * Parts are written in the map's key iteration order, with ETag values appended as they are.
     * For example, {1:"a"} gives
     * <CompleteMultipartUpload><Part><PartNumber>1</PartNumber><ETag>a</ETag></Part></CompleteMultipartUpload>.
     */
    private String validateRequiredParameters() {
        final StringBuffer sb = new StringBuffer();

        sb.append("<CompleteMultipartUpload>");
        for (final Integer partKey : partETags.keySet()) {
            sb.append("<Part>");
            sb.append("<PartNumber>").append(partKey).append("</PartNumber>");
            sb.append("<ETag>").append(partETags.get(partKey)).append("</ETag>");
            sb.append("</Part>");
        }
        sb.append("</CompleteMultipartUpload>");

        return sb.toString();
    }

    protected String getPath() {
        return "UpDownCloud/completeUpload";
    }

    @Override
    protected String getRequestName() {
        return "completeUpload";
    }

    @Override protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl);
    }

    protected List<ObjectUploadTranscoParams> getRequiredParameters() {
        return Arrays.asList(
            ObjectUploadTranscoParams.objectKey,
            ObjectUploadTranscoParams.uploadId
        );
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override public boolean isJsonBody() {
        return false;
    }

    /**
     * A null response gives null. Missing fields take the opt defaults of empty text, 0 and false,
     * so a missing quota flag leaves the storage marked available.
     */
    protected StorageInfoDto parseCompleteUploadResponse(JSONObject response) {

        StorageInfoDto dto = null;
        if (response != null) {

            dto = new StorageInfoDto();
            dto.setLabel(response.optString("id"));
            dto.setTotalBytes(response.optLong("maxSpace"));
            // For example, maxSpace 10000 and usedSpace 2500 give 7500 free bytes; when both are
            // missing the result is 0.
            dto.setFreeBytes(response.optLong("maxSpace") - response.optLong("usedSpace"));
            dto.setAvailable(!response.optBoolean("isSpaceQuotaExceeded"));
        }
        return dto;
    }

}
