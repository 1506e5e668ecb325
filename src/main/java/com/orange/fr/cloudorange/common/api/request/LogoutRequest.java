/*
 * Ends the current session through CrossServices/logout. It needs an active session and no
 * parameters, returns no parsed result, and is never retried.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.NullResultRequest;

import java.util.List;

public class LogoutRequest extends NullResultRequest<Enum<?>> {

    public LogoutRequest() {
        // Retry is switched off after the superclass constructor runs, so a failed logout is not
        // resent.
        super(false);
        retryEnabled = false;
    }

    @Override
    protected String getPath() {
        return "CrossServices/logout";
    }

    @Override
    protected String getRequestName() {
        return "logout";
    }

    @Override
    protected boolean isSessionRequired() {

        return true;
    }

    @Override
    protected List<Enum<?>> getRequiredParameters() {
        return null;
    }
    @Override
    public boolean isJsonBody() { return false;}
}
