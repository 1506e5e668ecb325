/*
 * Restricts the inherited stream opening to users who have a hub folder, and turns every failure
 * into a FlaggedRuntimeException or, for a 404, a FileNotFoundException. The boolean flag is true
 * for a timeout, an unknown host, a mediation error of type HUB_UNREACHABLE or an HTTP error other
 * than 401 and 404. It is false when there is no hub folder, on a 401 and on any other exception.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.exceptions.FlaggedRuntimeException;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpException;

public class HubHttpFetcher extends HttpDownloader {
	
	private static final AppLogger logger = AppLogger.forClass(HubHttpFetcher.class);

	
	public HubHttpFetcher() {

	}

	@Override
	public InputStream openStream(String file) throws FileNotFoundException {

		try {			
			// Without a hub folder the call fails with flag false before any request is sent.
			if (UserJourneyManager.getInstance().hasHubFolder() == false) {
				// User is not a Hub user => throw a FlaggedRuntimeException
				throw new FlaggedRuntimeException(false);
			}
			else {				
				return super.openStream(file);
			}
		} catch (MediationException e) {
			logger.error("initializeConnection", "", e);
			throw new FlaggedRuntimeException(e.getErrorType() == MediationErrorCode.HUB_UNREACHABLE);
		} catch (SocketTimeoutException e) {
			logger.error("initializeConnection", "", e);
			throw new FlaggedRuntimeException(true);
		} catch (UnknownHostException e) {
			logger.error("initializeConnection", "", e);
			throw new FlaggedRuntimeException(true);
		} catch (HttpException e) {
			logger.error("initializeConnection", "", e);
			// statusCode is the inherited field. A 401 gives flag false, a 404 becomes the
			// method's one checked exception, and any other code, such as 500, gives flag true.
			if (statusCode == 401) {
				throw new FlaggedRuntimeException(false);
			} else if (statusCode == 404) {
				throw new FileNotFoundException();
			} else {
				throw new FlaggedRuntimeException(true);
			}
		} catch (Exception e) {
			logger.error("initializeConnection", "", e);
			throw new FlaggedRuntimeException(false);
		}
	}
	
}
