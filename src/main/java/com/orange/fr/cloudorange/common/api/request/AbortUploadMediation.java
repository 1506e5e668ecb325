/*
 * Builds a DELETE request with no result body that needs an object key and an upload id and
 * requires a session. It is sent to the URL in the app's middleUpDownCloudUrl string resource,
 * under the UpDownCloud/abortUpload path, with a body that is neither JSON nor multipart.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.request.NullResultRequest;
import com.orange.fr.cloudorange.common.h.param.ObjectUploadParams;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.Arrays;
import java.util.List;

public class AbortUploadMediation extends NullResultRequest<ObjectUploadParams> {

    private static final AppLogger logger = AppLogger.forClass(AbortUploadMediation.class);

    public AbortUploadMediation() {
        super(true, HttpMethod.DELETE);
        // multipart is cleared after the super call, so this value replaces any default the parent
        // constructor set.
        multipart = false;
    }

    @Override
    protected String getRequestName() {
        return "abortUpload";
    }

    @Override
    protected List<ObjectUploadParams> getRequiredParameters() {
        return Arrays.asList(
            ObjectUploadParams.objectKey,
            ObjectUploadParams.uploadId
        );
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl);
    }


    protected String getPath() {
        return "UpDownCloud/abortUpload";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }
}
