/*
 * A Runnable that builds a LogoutRequest carrying the given session id as its cookie and calls
 * abortHttpRequest on it. A MediationBaseException is only logged through SessionManager's logger,
 * so run never passes that failure on.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.api.request.LogoutRequest;

class LogoutTask implements Runnable {

	final SessionManager owner;
	final String sessionId;

	LogoutTask(SessionManager owner, String sessionId) {
		this.owner = owner;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		try {
			LogoutRequest request = new LogoutRequest();
			request.setWassupCookie(sessionId);
			request.abortHttpRequest();
		} catch (MediationBaseException e) {
			SessionManager.log.error("","",e);
			SessionManager.log.error("error during logging out");
		}
	}
	
}
