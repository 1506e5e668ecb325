/*
 * Fetches a file by id from the download service and hands back the raw response stream rather
 * than parsed JSON. abortHttpRequest reads the response obtained from getHttpResponse, records the
 * Content-Length, and either returns the body stream on HTTP 200 or turns the error body into a
 * thrown exception. Authentication failures reported in an XML body trigger a session check and a
 * recursive retry, counted in retryCount.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.exceptions.ErrorCodeException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.h.param.FileStreamParams;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.mediation.MediationRequest;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Download request.
 */
public class DownloadFileRequest extends MediationRequest<FileStreamParams>
{
	private static final AppLogger LOGGER = AppLogger.forClass(DownloadFileRequest.class);

	/**
	 * Stays -1 until a response with a Content-Length header is read; a non-numeric header makes
	 * Long.valueOf throw, which ends in the generic catch below.
	 */
	private long contentLength = -1;

	/**
	 * Kept on the instance and never reset, so the count of 403 responses adds up over every
	 * abortHttpRequest call on the same request object.
	 */
	private int retryCount = 0;

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "downloadFile";
	}

	@Override
	protected String getPath()
	{
		return "UpDownCloud/downloadFile";
	}

	@Override
	protected List<FileStreamParams> getRequiredParameters()
	{
		return Arrays.asList(FileStreamParams.fileId);
	}

	@Override
	protected String getAcceptHeader()
	{
		return null;
	}

	@Override
	public boolean isJsonBody()
	{
		return false;
	}

	/** END REQUEST CONFIG **/

	public InputStream abortHttpRequest() throws ErrorCodeException, MediationException
	{
		try
		{
			HttpResponse mediationResponse = getHttpResponse();
			Header contentLengthHeader = mediationResponse.getFirstHeader("Content-Length");
			if (contentLengthHeader != null)
			{
				contentLength = Long.valueOf(contentLengthHeader.getValue());
			}
			int httpCode = mediationResponse.getStatusLine().getStatusCode();
			// Error responses may carry an XML body; a 403 code in it triggers a session check and a retry
			if (httpCode != HttpStatus.SC_OK)
			{
				// Parser le contenu xml pour récupérer le code d'erreur 403
				String json = DtoJsonParser.readStream(getHttpResponse().getEntity().getContent());

				LOGGER.info("launchDownload", "Json response received : " + json);
				if (json.startsWith("<?xml "))
				{
					if (json.contains("<code>403</code>"))
					{
						// The retry happens only while the count is below 3 and the session check
						// succeeds: the first and second 403 recurse, the third throws
						// SC_FORBIDDEN, and a failed session check throws at once.
						retryCount++;
						if (retryCount < 3 && SessionManager.getInstance().checkMediationSession(false))
						{
							LOGGER.info("launchDownload", "Authentification error, retry download");
							return abortHttpRequest();
						} else
						{
							LOGGER.error("launchDownload", "Authentification error, max download attempt is reached");
							throw new MediationException(Integer.valueOf(HttpStatus.SC_FORBIDDEN), getRequestName(),
									"Authentification error on download file", null);
						}
					} else if (json.contains("<code>100</code>"))
					{

						LOGGER.error("launchDownload", "Wassup Error");
						throw new MediationException(Integer.valueOf(100), getRequestName(),
								"Wassup Error", "WASSUP_INVALID_RESPONSE");
					}
				}

				// Reached for non-XML bodies and for XML without code 403 or 100; an XML body
				// makes the JSONObject constructor throw, which the generic catch turns into
				// UNKNOWN_ERROR or NetworkInterrupted, while a JSON body leads to throwing the
				// exception built by parseServiceResponse.
				throw DtoJsonParser.parseServiceResponse(new JSONObject(json), getRequestName(), httpCode);
			}
			return mediationResponse.getEntity().getContent();
		} catch (MediationException e)
		{
			throw e;
		} catch (Exception e)
		{
			// Other exceptions from the try block end here; MediationException is rethrown above. It is
			// replaced by UNKNOWN_ERROR when the network is up, and by NetworkInterrupted
			// otherwise.
			LOGGER.error("", "", e);
			if (NetworkHelper.isNetworkAvailable())
			{
				throw new MediationException(MediationErrorCode.UNKNOWN_ERROR, getRequestName(),
						"Error on get request download file", null);
			} else
			{
				throw new ErrorCodeException(TransferError.NetworkInterrupted);
			}
		}
	}

}
