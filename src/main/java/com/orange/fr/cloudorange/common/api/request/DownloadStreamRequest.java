/*
 * Opens a download stream for a file id and exposes the response size through getContentLength.
 * abortHttpRequest follows the same path as the file download request: record Content-Length,
 * return the body stream on HTTP 200, otherwise read the error body, retry on an XML 403 after a
 * session check, and raise MediationException for everything else. The retry rules differ
 * slightly, and every unexpected failure maps to UNKNOWN_ERROR.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.h.param.FileIdParams;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.mediation.MediationRequest;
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
 * Download stream request.
 */
public class DownloadStreamRequest extends MediationRequest<FileIdParams>
{
    private static final AppLogger LOGGER = AppLogger.forClass(DownloadStreamRequest.class);

    /**
     * Returned by getContentLength; -1 means no Content-Length header has been read yet, so
     * callers should treat it as an unknown size.
     */
    private long contentLength = -1;

    /**
     * Never reset, so 403 responses are counted across all calls on the same instance.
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
    protected List<FileIdParams> getRequiredParameters()
    {
        return Arrays.asList(FileIdParams.fileId);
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

    public long getContentLength()
    {
        // Only meaningful after abortHttpRequest has read a response.
        return contentLength;
    }

    public InputStream abortHttpRequest() throws MediationException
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
            if (httpCode != HttpStatus.SC_OK)
            {
                // Parse the xml content to obtain the code error
                String json = DtoJsonParser.readStream(getHttpResponse().getEntity().getContent());

                LOGGER.info("launchDownload", "Json response received : " + json);
                if (json.startsWith("<?xml "))
                {
                    if (json.contains("<code>403</code>"))
                    {
                        retryCount++;
                        // Example: the first and second 403 recurse if the session check passes,
                        // and the third throws SC_FORBIDDEN. When the check fails, no retry
                        // happens and control falls through to the JSON parse below, where the XML
                        // body makes the JSONObject constructor throw and the catch yields
                        // UNKNOWN_ERROR.
                        if (retryCount < 3)
                        {
                            LOGGER.info("launchDownload", "Authentification error, retry download");
                            if(SessionManager.getInstance().checkMediationSession(false)) {
                                return abortHttpRequest();
                            }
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

                // Non-XML error bodies are parsed as JSON here; XML bodies without code 403 or 100
                // also reach this line and fail to parse, ending as UNKNOWN_ERROR.
                throw DtoJsonParser.parseServiceResponse(new JSONObject(json), getRequestName(), httpCode);
            }
            return mediationResponse.getEntity().getContent();
        } catch (MediationException e)
        {
            throw e;
        } catch (Exception e)
        {
            // Any other exception from the try block is replaced by UNKNOWN_ERROR whatever the network
            // state.
            LOGGER.error("", "", e);
            throw new MediationException(MediationErrorCode.UNKNOWN_ERROR, getRequestName(),
                    "Error on get request download file", null);
        }
    }

}
