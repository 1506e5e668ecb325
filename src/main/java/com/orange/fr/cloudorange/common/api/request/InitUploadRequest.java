/*
 * Starts a multipart upload session on the up/down cloud mediation server. It sends a POST to
 * UpDownCloud/initUpload carrying the name parameter, as multipart form data rather than a JSON
 * body and without needing a session. The JSON reply becomes a key/upload-id pair.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.FolderRenameParams;
import com.orange.fr.cloudorange.common.dto.StringPair;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class InitUploadRequest extends ParsedRequest {
    private static final AppLogger LOGGER = AppLogger.forClass(InitUploadRequest.class);

    @Override
    protected Serializable parseJson(JSONObject jsonObject) {
        return parseInitUpload(jsonObject);
    }

    public InitUploadRequest() {
        super(true, HttpMethod.POST);

        // Marks the request as multipart, so its parameters go out as form parts; isJsonBody also
        // returns false to match.
        multipart = true;
    }

    @Override
    protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl);
    }

    @Override
    protected String getPath() {

        return "UpDownCloud/initUpload";
    }

    @Override
    protected String getRequestName() {
        return "initUpload";
    }

    /**
     * Maps ObjectKey to first and UploadId to second. optString gives an empty string for a
     * missing key, so a reply lacking UploadId still returns a pair, and only a null reply gives
     * null.
     */
    protected StringPair parseInitUpload(JSONObject jsonResult) {

        StringPair object = null;
        if (null != jsonResult) {
            if (null != jsonResult)
                object = new StringPair();

            object.setFirst(jsonResult.optString("ObjectKey"));
            object.setSecond(jsonResult.optString("UploadId"));
        }

        return object;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected List<FolderRenameParams> getRequiredParameters() {
        return Arrays.asList(FolderRenameParams.name);
    }
    @Override
    public boolean isJsonBody() { return false;}
}
