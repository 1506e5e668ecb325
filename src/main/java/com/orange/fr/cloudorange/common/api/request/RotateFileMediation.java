/*
 * Declares a rotateFile call on the Cloud/rotateFile path that requires a session, a file id and
 * an angle, sends a non-JSON body and expects no result. No constructor is declared here, so the
 * HTTP method and flags come from the parent's no-argument constructor.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.param.FileRotateParams;
import com.orange.fr.cloudorange.common.h.request.NullResultRequest;

import java.util.Arrays;
import java.util.List;

public class RotateFileMediation extends NullResultRequest<FileRotateParams> {

    @Override
    protected String getRequestName() {
        return "rotateFile";
    }

    @Override
    protected List<FileRotateParams> getRequiredParameters() {
        return Arrays.asList(
                FileRotateParams.fileId,
                FileRotateParams.angle
        );
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override protected String getPath() {
        return "Cloud/rotateFile";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }
}
