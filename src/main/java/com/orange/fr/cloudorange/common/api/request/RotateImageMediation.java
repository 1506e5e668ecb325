/*
 * Declares a rotateImage call on the MyCo/rotateImage path that requires a session, an id and an
 * angle, sends a non-JSON body and expects no result. It differs from RotateFileMediation only in
 * its parameter enum, its path and its request name.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.param.RotateParams;
import com.orange.fr.cloudorange.common.h.request.NullResultRequest;

import java.util.Arrays;
import java.util.List;

public class RotateImageMediation extends NullResultRequest<RotateParams> {

    @Override
    protected String getRequestName() {
        return "rotateImage";
    }

    @Override
    protected List<RotateParams> getRequiredParameters() {
        return Arrays.asList(
                RotateParams.id,
                RotateParams.angle
        );
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected String getPath() {
        return "MyCo/rotateImage";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }
}
