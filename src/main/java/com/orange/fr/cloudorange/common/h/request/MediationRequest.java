/*
 * Base for JSON mediation calls: it sends the request, reads the body and turns it into a
 * JSONObject or JSONArray, converting error payloads into exceptions. buildJsonBody and
 * getJSessionId both start launchRequest at zero retries, and subclasses supply parseJson to map
 * the object into E. When retryEnabled is set, an authentication denial triggers a session check
 * and a resend, and an unexpected failure triggers a plain resend, each up to MAX_RETRY extra
 * times. Timeouts and IO errors are not retried. Every call ends by shutting down the connection
 * and clearing the request.
 */
package com.orange.fr.cloudorange.common.h.request;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.h.exception.MediationParseException;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.services.sync.SessionExpiredNotifier;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MediationRequest<E extends Serializable, T extends Enum<?>> extends com.orange.fr.cloudorange.common.mediation.MediationRequest<T> {
    protected static final AppLogger logger = AppLogger.forClass(MediationRequest.class);

	/**
	 * When false, neither authentication denials nor unexpected errors are resent.
	 */
	protected boolean retryEnabled = true;
	
	/**
	 * Cap on resends: curRetries starts at 0, so up to 3 extra attempts, 4 sends in total.
	 */
	protected static final int MAX_RETRY = 3;
	
	public MediationRequest() {
		super();
	}
	public MediationRequest(boolean sessionRequired) {
		super(sessionRequired);
	}
	public MediationRequest(boolean sessionRequired, HttpMethod httpMethod) {
		super(sessionRequired, httpMethod);
	}	

	@Override
	protected String getAcceptHeader() {
		return "application/json";
	}
		
	/**
	 * Expects an object response; a null result from an empty body on a session request, or from
	 * cancellation, passes through as null.
	 */
	protected JSONObject buildJsonBody() throws MediationBaseException {
        return (JSONObject) launchRequest(0);
	}
	
	/**
	 * Sends the request and discards the parsed body, so only its side effects and thrown errors
	 * matter to callers.
	 */
	protected void getJSessionId() throws MediationBaseException {
        launchRequest(0);
	}
		
	/**
	 * True only when the attribute exists and its string is neither empty nor the word null in any
	 * case after trimming; e.g. " NULL " gives false.
	 */
	protected boolean hasValue(JSONObject jsonObject, String attrName) throws JSONException {
		if(jsonObject != null && jsonObject.has(attrName)) {
			String value = jsonObject.getString(attrName);
			return value != null && !"".equals(value) && !"null".equals(value.toLowerCase().trim()); 
		}
		return false;
	}
	
	// Sends the request and returns the parsed JSONObject or JSONArray; retries on authentication or unexpected errors
	private Object launchRequest(int curRetries) throws MediationBaseException {
		try	{
			HttpResponse httpResponse = getHttpResponse();
			String strJsonResponse = null;

			// A response without an entity leaves strJsonResponse null, which the empty-body check
			// below handles.
			if(httpResponse.getEntity() != null) {
				strJsonResponse = DtoJsonParser.readStream(httpResponse.getEntity().getContent());
			}
			
			logger.info("launchRequest", getRequestName() + " => Http response received = " + httpResponse.getStatusLine());
			logger.info("launchRequest", getRequestName() + " => Json response received = " + strJsonResponse);
			
			// Empty body: an error for requests without a session, but a null result for session
			// requests.
			if(strJsonResponse == null || "".equals(strJsonResponse)){
				if(!isSessionRequired()){
					throw new MediationException(MediationErrorCode.SERVER_ERROR, getRequestName(), "Received empty response from Mediation", null);
				}
				else{
					return null;
				}
			}

			// nextValue reads only the first JSON value to choose the object or array branch;
			// plain text or a bare number falls to the parse exception.
			Object json = new JSONTokener(strJsonResponse).nextValue();
			if(json instanceof JSONObject){
				JSONObject jsonObject = new JSONObject(strJsonResponse);

                // A non-null result is the service error built from the payload and HTTP status;
                // null is treated as success.
                MediationException serviceError = DtoJsonParser
                        .parseServiceResponse(jsonObject, getRequestName(), httpResponse.getStatusLine().getStatusCode());

				if(serviceError != null) {
                    // Example: a first denial has curRetries 0 < 3, so the session is rechecked
                    // and the call repeats with 1; a denial at curRetries 3 skips this block and
                    // is thrown.
                    if (serviceError.getErrorType() == MediationErrorCode.AUTHENTIFICATION_DENIED && (curRetries < MAX_RETRY) && retryEnabled) {
                        // Resend only if the session check succeeds; otherwise throw with the
                        // original error type and details.
                        if(SessionManager.getInstance().checkMediationSession(false)){
                            logger.info("launchRequest", "Json response error, relaunch request '" + getRequestName() + "'");
                            return launchRequest(curRetries + 1);
                        }
                        else {
                            logger.info("launchRequest", "Json response error, relaunch authentification failed so can't relaunch request '" + getRequestName() + "'");
                            throw new MediationException(serviceError.getErrorType(), getRequestName(), "Json response error, relaunch authentification failed so can't relaunch request '" + getRequestName() + "'", serviceError.getDetails());
                        }
                    }
					// An invalid cookie is never retried: the user is logged out and a
					// session-expired notification is shown before the error is thrown.
					if(serviceError.getErrorType() == MediationErrorCode.WASSUP_COOKIE_INVALID){
						SessionManager.getInstance().logout(RedirectError.WassupCookieExpired);
						SessionExpiredNotifier notifier = new SessionExpiredNotifier(MyCo.getAppContext());
						notifier.showNotification();
					}
					// Every other service error, and denials once retries are exhausted or
					// disabled, propagate unchanged.
					throw serviceError;
				}

				return jsonObject;
			}
			else if(json instanceof JSONArray){
				// Arrays are returned as they are, with no service-error check.
				return new JSONArray(strJsonResponse);
			}
			else {
				// Non-JSON bodies become parse errors, which the first catch rethrows without
				// retry.
				throw new MediationParseException(getRequestName(), "The response received is not correct. Probably not json.");
			}
		}
        catch (MediationBaseException e) {
            // Catching mediation errors first, including those from nested retries, keeps the
            // generic catch below from resending them.
            logger.error("", "", e);
            throw e;
        }
        catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so this catch must precede the IOException
			// one for timeouts to map to READ_TIMEOUT.
			logger.error("launchRequest", "Timeout while send request '" + getRequestName() + "' : ", e);
			throw new MediationException(MediationErrorCode.READ_TIMEOUT, getRequestName(), "Http read timeout", null);
		} 
		catch (IOException e){
			logger.error("launchRequest", "IO Exception while send request '" + getRequestName() + "' : ", e);
			// Other IO failures become IO_EXCEPTION, without retry.
			throw new MediationException(MediationErrorCode.IO_EXCEPTION, getRequestName(), "Http read timeout", null);
		}
		catch (Exception e) {
			// aborted is inherited state; a cancelled request yields null instead of an error or a
			// retry.
			if(aborted){
				logger.error("launchRequest", "Request '" + getRequestName() + "' was cancelled ");
				return null;
			}
			logger.error("launchRequest", "Error occured while send request '" + getRequestName() + "' : ");
			logger.error("", "", e);

            // Any other failure, such as a JSON parsing or runtime error, is resent while retries
            // remain, then reported as SERVER_ERROR.
            if ((curRetries < MAX_RETRY) && retryEnabled) {
                return launchRequest(curRetries + 1);
            } else {
                throw new MediationException(MediationErrorCode.SERVER_ERROR, getRequestName(), "Error on http called mediation", null);
            }
		} finally {
			// Runs once per call, so each nested retry shuts down its own attempt and the outer
			// call does so again before returning.
			shutdown();
			request = null;
		}
	}
	
	/**
	 * Subclasses map the response object into E; ParsedRequest passes it buildJsonBody's result,
	 * which may be null.
	 */
	protected abstract E parseJson(JSONObject jsonObject) throws JSONException, MediationBaseException;
}
