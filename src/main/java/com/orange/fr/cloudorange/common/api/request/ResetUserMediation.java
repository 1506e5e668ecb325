/*
 * Declares a resetUser call on the Tool/Cloud/resetUser path that requires a session, sends a
 * non-JSON body and expects no result.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.NullResultRequest;

import java.util.List;

public class ResetUserMediation extends NullResultRequest<Enum<?>> {

	public ResetUserMediation() {
		// Passes false and no HTTP method, where the upload requests pass true together with a
		// method.
		super(false);
	}

	@Override
    protected String getRequestName() {
        return "resetUser";
    }

	@Override
	protected List<Enum<?>> getRequiredParameters() {
		return null;
	}
	
	@Override
	protected boolean isSessionRequired() {
		return true;
	}

	protected String getPath() {
		return "Tool/Cloud/resetUser";
	}
	
	@Override
	public boolean isJsonBody() {
		return false;
	}

}
