/*
 * Base for calls to a mediation server. Subclasses give the path, accept header, required
 * parameter names and body kind; callers fill parameters keyed by enum constants, then call
 * getHttpResponse. getHttpResponse loads a stored session id chosen by the mediation URL, creates
 * an HTTP client and calls doRequest. doRequest builds the URL and query, checks required
 * parameters, builds a GET, DELETE, POST or PUT with a form, JSON, XML, multipart or raw file
 * body, then adds timeouts, headers and cookies before executing. A session id returned in
 * Set-Cookie is stored for the next call, and abort marks the request so the failure it causes is
 * reported as a cancellation.
 */
package com.orange.fr.cloudorange.common.mediation;

import android.net.Uri;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.h.exception.MediationDetailException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.h.exception.MediationParameterException;
import com.orange.fr.cloudorange.common.api.upload.FileUploadEntity;
import com.orange.fr.cloudorange.common.api.upload.ProgressListener;
import com.orange.fr.cloudorange.common.api.upload.ProgressMultipartEntity;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.HttpClientFactory;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is an enum whose constant names, through name(), become the parameter names in the query,
 * form, multipart or JSON body. An instance keeps the state of one call (request, client, aborted
 * flag).
 */
public abstract class MediationRequest<T extends Enum<?>> {

    private static final AppLogger logger = AppLogger.forClass(MediationRequest.class);

    /**
     * Raw JSON text sent as the body when isJsonBody() is false; when set, string parameters also
     * move into the URL query.
     */
    private String jsonBody;

    /**
     * Filled from SessionManager at send time when still null; doRequest throws
     * IllegalArgumentException if no value can be found.
     */
    private String wassupCookie;

    /**
     * Sent as the body with Content-Type application/xml unless multipart; its presence also moves
     * string parameters into the URL.
     */
    private String xmlBody;

    /**
     * Built by doRequest; abort has no effect until it is set.
     */
    protected HttpRequestBase request;

    /**
     * Length of the last response entity as reported by the entity, negative when the server gave
     * none.
     */
    protected long contentLength;

    /**
     * Created by getHttpResponse before doRequest runs; doRequest and the cookie helpers use its
     * cookie store and parameters.
     */
    private DefaultHttpClient httpClient;

    /**
     * With multipart, sent as the part "filePart"; without it, sent alone as a raw binary body.
     */
    private InputStream fileStream;

    private HttpContext httpContext;

    private long fileLength;

    private ProgressListener progressListener;

    private boolean logoutEnabled = true;

    /**
     * When true, no Content-Type header is added, so the multipart entity's own content type and
     * boundary are the ones sent.
     */
    protected boolean multipart = false;

    /**
     * Set just before request.abort(), so the exception thrown in the sending thread is reported
     * as a cancellation.
     */
    protected boolean aborted = false;

    /**
     * Extra headers added after Content-Type; a HashMap, so their order is unspecified.
     */
    private Map<String, String> headers;

    /**
     * Insertion-ordered, so the query and form bodies list parameters in the order they were first
     * set; setting a key again replaces its value but keeps its position.
     */
    private Map<T, String> stringParams;

    private Map<T, List<String>> listParams;

    private Map<T, JSONArray> arrayParams;

    private HttpMethod method;

    /**
     * Runs abortHttpRequest on a new thread when abort is called from the main thread.
     */
    static class AbortTask implements Runnable {

        final MediationRequest mediationRequest;

        AbortTask(MediationRequest mediationRequest) {
            this.mediationRequest = mediationRequest;
        }

        @Override
        public void run() {
            this.mediationRequest.abortHttpRequest();
        }
    }

    /**
     * Defaults to GET.
     */
    protected MediationRequest(boolean logoutEnabled) {
        this(logoutEnabled, HttpMethod.GET);
    }

    protected MediationRequest() {
        this(true);
    }

    /**
     * Parameters are not placed anywhere until doRequest, so they may be set in any order after
     * construction.
     */
    protected MediationRequest(boolean logoutEnabled, HttpMethod method) {
        this.logoutEnabled = logoutEnabled;
        stringParams = new LinkedHashMap<>();
        listParams = new LinkedHashMap<>();
        arrayParams = new LinkedHashMap<>();
        headers = new HashMap<>();
        this.fileStream = null;
        this.method = method;
    }

    protected void setXmlBody(String xmlBody) {
        this.xmlBody = xmlBody;
    }

    protected void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    public void setWassupCookie(String wassupCookie) {
        this.wassupCookie = wassupCookie;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * On the main thread the abort runs on a new thread, so the connection shutdown that abort
     * causes does not run on the UI thread.
     */
    public void abort() {
        if (ProcessUtils.isMainThread()) {
            logger.debug("abortRequest", "Abort request in a new Thread");
            new Thread(new AbortTask(this)).start();
        } else {
            logger.debug("abortRequest", "Abort request in current Thread");
            abortHttpRequest();
        }
    }

    /**
     * Does nothing, and leaves aborted false, if doRequest has not yet built the request.
     */
    private void abortHttpRequest() {
        if (request != null) {
            aborted = true;
            request.abort();
        }
    }

    /**
     * SneakyThrows lets the checked MediationParameterException escape without a throws clause.
     * Null is rejected so URL or form encoding never receives null; an existing value for the name
     * is replaced.
     */
    @SneakyThrows
    public void setParameter(T name, String value) {
        if (value == null) {
            throw new MediationParameterException(getRequestName(), name.name(),
                "Parameter is a null value");
        }
        stringParams.put(name, value);
    }

    /**
     * Same as setParameter: replaces any earlier value, never adds a second one.
     */
    public void addParameter(T name, String value) {
        setParameter(name, value);
    }

    /**
     * Array parameters only appear in a JSON body built by buildJsonBody; they count for the
     * required-parameter check but never go into the URL or a form body.
     */
    public void setArrayParameter(T name, JSONArray value) throws MediationParameterException {
        if (value == null) {
            throw new MediationParameterException(getRequestName(), name.name(), "Parameter is null");
        }
        arrayParams.put(name, value);
    }

    /**
     * Like array parameters, lists only reach a body built by buildJsonBody, each turned into a
     * JSONArray.
     */
    public void setListParameter(T name, List<String> value) throws MediationParameterException {
        if (value == null) {
            throw new MediationParameterException(getRequestName(), name.name(),
                "Parameter list is a null value");
        }
        listParams.put(name, value);
    }

    /**
     * Returns null when the name was never set; list and array parameters are not searched.
     */
    public String getParameter(T name) {
        return stringParams.get(name);
    }

    /**
     * A second call with the same name overwrites the first value.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Default media type; doRequest appends "; charset=UTF-8" unless the body is XML or multipart.
     */
    protected String getContentType() {
        return "text/plain";
    }

    protected boolean readTimeoutEnabled = true;

    protected boolean isReadTimeoutEnabled() {
        return readTimeoutEnabled;
    }

    /**
     * Base URL the path is appended to; comparing it with resource strings also picks which stored
     * session id is read and written.
     */
    protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleMediationUrl);
    }

    /**
     * The stream is read only when the request executes.
     */
    protected void setFile(InputStream inputStream, long fileLength) {
        logger.info("addFile." + getRequestName(), "Add file '" + inputStream + "' to request");
        this.fileStream = inputStream;
        this.fileLength = fileLength;
    }

    protected boolean isSessionRequired() {
        return false;
    }

    /**
     * When true, the body is built from all parameters as a JSON object and takes precedence over
     * any jsonBody or xmlBody.
     */
    public abstract boolean isJsonBody();

    protected abstract String getRequestName();

    protected abstract String getPath();

    protected abstract String getAcceptHeader();

    /**
     * Null means no parameter is required.
     */
    protected abstract List<T> getRequiredParameters();

    /**
     * Relies on httpClient already being set by getHttpResponse. On the main thread it throws only
     * when strict mode is on; otherwise it logs and continues.
     */
    protected HttpResponse doRequest(String jsessionId) throws MediationParameterException,
                                                               IOException {
        if (ProcessUtils.isMainThread()) {
            if (DebugUtils.isStrictModeEnabled()) {
                throw new IllegalParameterException(
                    "Mediation request must not be called in UI Thread.");
            } else {
                logger.error("doRequest." + getRequestName(),
                    "Mediation request must not be called in UI Thread.");
            }
        }
        String mediationUrl = getMediationUrl();
        logger.debug("doRequest." + getRequestName(), getRequestName() + " => URL used = "
                + mediationUrl);

        // The path and query are appended as already encoded, since buildUrlWithQuery URL-encodes
        // the values itself.
        Uri.Builder builder = Uri.parse(mediationUrl).buildUpon();
        builder.appendEncodedPath(buildUrlWithQuery());
        Uri uri = builder.build();

        // Validate required parameters
        validateRequiredParameters();

        boolean withBody = method == HttpMethod.POST || method == HttpMethod.PUT;
        if (withBody) {
            if (method == HttpMethod.POST) {
                request = new HttpPost(uri.toString());
            } else {
                request = new HttpPut(uri.toString());
            }
            // A body entity is built here unless this is a raw file upload, that is a file set
            // without multipart.
            if (multipart || fileStream == null) {
                HttpEntity entity = null;
                // Body source precedence: built JSON, then jsonBody, then xmlBody.
                if (isJsonBody() || xmlBody != null || jsonBody != null) {
                    String body = "";
                    if (isJsonBody()) {
                        body = buildJsonBody();
                    } else if (jsonBody != null) {
                        body = jsonBody;
                    } else {
                        body = xmlBody;
                    }
                    logger.info("doRequest", "Post body = " + body);

                    // Multipart wraps the text in a single part named "StringBody".
                    if (multipart) {
                        entity = new MultipartEntity();
                        ((MultipartEntity) entity).addPart("StringBody", new StringBody(body,
                            Charset.forName("UTF-8")));
                    } else {
                        entity = new StringEntity(body, "UTF-8");
                    }
                } else {
                    // Form branch, e.g. A="x y" and B="1" give the body "A=x+y&B=1".
                    StringBuffer body = new StringBuffer();
                    if (multipart) {
                        // Without multipart entity stays null here and is only created from the
                        // form text after the loop.
                        entity = new ProgressMultipartEntity(progressListener);
                    }
                    int i = 0;
                    for (T key : stringParams.keySet()) {
                        logger.debug("doRequest." + getRequestName(), "Add parameter '" + key
                                + "' with value '" + stringParams.get(key) + "' to post method");
                        if (multipart) {
                            ((MultipartEntity) entity).addPart(key.name(), new StringBody(
                                stringParams.get(key), Charset.forName("UTF-8")));
                        } else {
                            body.append(key.name()).append("=").append(
                                URLEncoder.encode(stringParams.get(key), "utf-8"));
                            i++;
                            // i counts the pairs already written, so "&" falls only between pairs
                            // and never after the last one.
                            if (i < stringParams.size()) {
                                body.append("&");
                            }
                        }
                    }
                    // Reaching this point with a file implies multipart is true (see the branch
                    // condition), so entity is the ProgressMultipartEntity created above.
                    if (fileStream != null) {
                        ((ProgressMultipartEntity) entity).addPart("filePart", new InputStreamBody(
                            fileStream, "file"));
                    }
                    logger.info("doRequest." + getRequestName(),
                        "Json post body is empty, just put parameter in content (post)");
                    if (!multipart) {
                        // The form text is ASCII after URL encoding, so the entity's default
                        // charset does not alter it.
                        entity = new StringEntity(body.toString());
                    }
                }
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            } else {
                // Raw upload: the stream is the whole body, with its length and progress listener
                // passed to the entity.
                FileUploadEntity entity = new FileUploadEntity(fileStream,
                    "binary/octet-stream", progressListener, fileLength);
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }
        } else {
            // Parameters for GET and DELETE were already put into the URL by buildUrlWithQuery.
            logger.info("doRequest", "Get method, paramters are in url");
            if (method == HttpMethod.DELETE) {
                request = new HttpDelete(uri.toString());
            } else {
                request = new HttpGet(uri.toString());
            }
        }
        // Connection timeout comes from a string resource parsed on every call; a non-numeric
        // value throws and reaches the generic catch in getHttpResponse.
        HttpConnectionParams.setConnectionTimeout(request.getParams(),
            Integer.parseInt(MyCo.getAppContext().getString(R.string.httpTimeout)));

        // The read (socket) timeout can be turned off by subclasses, which leaves the client
        // default in place.
        if (isReadTimeoutEnabled()) {
            logger.debug("doRequest." + getRequestName(),
                "ReadTimeout activate = '"
                        + MyCo.getAppContext().getString(R.string.httpReadTimeout) + "' ms");
            HttpConnectionParams.setSoTimeout(request.getParams(),
                Integer.parseInt(MyCo.getAppContext().getString(R.string.httpReadTimeout)));
        } else {
            logger.debug("doRequest." + getRequestName(), "ReadTimeout unactivate");
        }

        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
            CookiePolicy.BROWSER_COMPATIBILITY);

        // A Content-Type added by setHeader is appended as a second header rather than replacing
        // this one, since addHeader adds.
        if (!multipart) {
            if (xmlBody != null) {
                request.addHeader("Content-Type", "application/xml");
            } else {
                request.addHeader("Content-Type", getContentType() + "; charset=UTF-8");
            }
        }

        // Headers used only for a raw, non-multipart file upload.
        if (!multipart && fileStream != null) {
            request.addHeader("Content-Disposition", "form-data; name=\"id\"");
            request.addHeader("Content-Transfer-Encoding", "8bit");
        }

        for (String key : headers.keySet()) {
            String value = headers.get(key);
            logger.debug("doRequest." + getRequestName(), "Add header '" + key + "' with value '"
                    + value + "'");
            request.addHeader(key, value);
        }
        if (wassupCookie == null) {
            wassupCookie = SessionManager.getInstance().getWassupCookie();
        }
        // Check if wassup cookie is defined
        if (wassupCookie == null) {
            throw new IllegalArgumentException("Unable to get Wassup Cookie");
        }
        // addCookie skips a name already in the client's cookie store, so an existing cookie keeps
        // its value; a null jsessionId adds no JSESSIONID cookie.
        addCookie("wassup", wassupCookie);
        addCookie("JSESSIONID", jsessionId);

        // The Cookie header is written from the store by hand in addition to the client's own
        // cookie handling.
        request.addHeader("Cookie", buildCookieHeader());

        if (getAcceptHeader() != null) {
            logger.debug("doRequest." + getRequestName(), "Set header 'Accept' to "
                    + getAcceptHeader());
            request.addHeader("Accept", getAcceptHeader());
        } else {
            logger.debug("doRequest." + getRequestName(), "Not set header 'Accept'");
        }
        request.addHeader("User-Agent", CloudUtils.getAmpUserAgent());

        request.getParams().setParameter(ClientPNames.COOKIE_POLICY,
            CookiePolicy.BROWSER_COMPATIBILITY);

        logger.info("doRequest." + getRequestName(), "Url mediation used : "
                + (request instanceof HttpGet ? "GET" : "POST") + " : "
                + uri.toString());

        logger.debug("doRequest." + getRequestName(), request.toString());

        for (Header header : request.getAllHeaders()) {
            // Cookie values carry the session tokens, keep them out of the logs
            String headerValue = "Cookie".equalsIgnoreCase(header.getName()) ? "<hidden>"
                    : header.getValue();
            logger.trace("doRequest." + getRequestName(), "header => " + header.getName() + " = "
                    + headerValue);
        }
        logger.trace("doRequest." + getRequestName(), "Methode = " + request.getMethod());
        logger.trace("doRequest." + getRequestName(), "RequestLine = '" + request.getRequestLine()
                + "'");

        // Wall-clock time of execute, logged in milliseconds.
        long startTime = Calendar.getInstance().getTimeInMillis();
        HttpResponse response = httpClient.execute(request, httpContext);
        long endTime = Calendar.getInstance().getTimeInMillis();

        logger.debug("doRequest", "doRequest." + getRequestName() + " : Execution Time = '"
                + (endTime - startTime) + "' ms");
        return response;
    }

    /**
     * Strings, then lists, then arrays are put in turn, so a name present in several maps ends
     * with the last one, e.g. a name in both stringParams and arrayParams is sent as the array. A
     * JSONException is logged and that entry is skipped.
     */
    private String buildJsonBody() {
        JSONObject jsonBody = new JSONObject();
        for (T key : stringParams.keySet()) {
            try {
                jsonBody.put(key.name(), stringParams.get(key));
            } catch (JSONException e) {
                logger.error("", "", e);
            }
        }

        for (T key : listParams.keySet()) {
            try {
                jsonBody.put(key.name(), new JSONArray(listParams.get(key)));
            } catch (JSONException e) {
                logger.error("", "", e);
            }
        }

        for (T key : arrayParams.keySet()) {
            try {
                jsonBody.put(key.name(), arrayParams.get(key));
            } catch (JSONException e) {
                logger.error("", "", e);
            }
        }
        return jsonBody.toString();
    }

    /**
     * A required name passes if it is present in any of the three maps; the first missing name
     * throws, naming the request and the parameter.
     */
    private void validateRequiredParameters() throws MediationParameterException {
        if (getRequiredParameters() != null) {
            for (T parameter : getRequiredParameters()) {
                if (!stringParams.keySet().contains(parameter)
                        && !listParams.keySet().contains(parameter)
                        && !arrayParams.keySet().contains(parameter)) {
                    throw new MediationParameterException(getRequestName(), parameter.name());
                }
            }
        }
    }

    /**
     * Parameters go into the URL for GET and DELETE, and for POST or PUT only when the body is a
     * file, raw XML or raw JSON; otherwise the form or built JSON body carries them. Example: path
     * "files" with A="x y" gives "files?A=x+y". Only string parameters are used.
     */
    private String buildUrlWithQuery() {
        StringBuffer urlbuff = new StringBuffer(getPath());
        // On n'ajoute pas les paramètres dans l'URL pour une requête POST
        if (method == HttpMethod.GET || method == HttpMethod.DELETE || fileStream != null
            || xmlBody != null || jsonBody != null) {
            if (stringParams != null && stringParams.size() > 0) {
                urlbuff.append("?");
                int i = 1;
                for (T key : stringParams.keySet()) {
                    try {
                        logger.debug("doRequest." + getRequestName(), "Add parameter '" + key
                                + "' with value '"
                                + URLEncoder.encode(stringParams.get(key), "utf-8") + "' in URL");
                        urlbuff.append(key.name()).append("=").append(
                            URLEncoder.encode(stringParams.get(key), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        logger.error("", "", e);
                    }
                    if (i < stringParams.size()) {
                        urlbuff.append("&");
                    }
                    i++;
                }
            }
        }
        return urlbuff.toString();
    }

    /**
     * Closes the connections of the client created by the last getHttpResponse; does nothing
     * before the first call.
     */
    public void shutdown() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            logger.debug("launchRequest", "Shutdown http client");
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Exception mapping: SocketTimeoutException, caught before its IOException parent, gives
     * READ_TIMEOUT; other IOExceptions give a cancellation if aborted, else IO_EXCEPTION; any
     * other exception gives a cancellation if aborted, else SERVER_ERROR.
     */
    protected HttpResponse getHttpResponse() throws MediationException, MediationDetailException {
        HttpResponse response = null;
        String jsessionId = null;
        jsessionId = getJSessionId();

        if (jsessionId == null && logoutEnabled) {
            System.out.println("Logout");
        }

        try {
            // A new client for each call, assigned before doRequest because doRequest and the
            // cookie helpers use it.
            httpClient = (DefaultHttpClient) HttpClientFactory.createHttpClient();
            response = doRequest(jsessionId);
            // contentLength keeps its previous value when the response has no entity.
            if (response.getEntity() != null) {
                contentLength = response.getEntity().getContentLength();
            }
            // get jsessionid for next session
            String newJSessionId = findJSessionId(response);
            if (newJSessionId != null) {
                // Takes the value of the JSESSIONID cookie from the Set-Cookie headers, e.g.
                // "JSESSIONID=abc; Path=/" gives "abc". An empty value is ignored.
                jsessionId = newJSessionId;
                // The preference key is chosen by the mediation URL in the same way getJSessionId
                // reads it; for other URLs nothing is stored.
                PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
                if (getMediationUrl()
                    .equals(MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl))) {
                    edit.putString(PreferenceKey.UpDownCloudJSessionId, jsessionId);
                }
                if (getMediationUrl().equals(
                    MyCo.getAppContext().getString(R.string.middleMediationUrl))
                        || getMediationUrl().equals(
                            MyCo.getAppContext().getString(
                                R.string.middleUploadMediationUrl))) {
                    edit.putString(PreferenceKey.MediationJSessionId, jsessionId);
                }
                edit.commit();
            }
            logger.trace("getHttpResponse." + getRequestName(), "JSessionId = "
                    + (jsessionId == null ? "null" : "<hidden>"));
        } catch (SocketTimeoutException e) {
            logger.error("getHttpResponse", "Timeout while send request '" + getRequestName()
                    + "' : ", e);
            throw new MediationException(MediationException.MediationErrorCode.READ_TIMEOUT,
                getRequestName(), "Http read timeout", null);
        } catch (IOException e) {
            // The aborted flag separates a cancellation from a real I/O failure, because aborting
            // makes the pending execute fail with an IOException.
            if (aborted) {
                logger.error("getHttpResponse." + getRequestName(), "Request '" + getRequestName()
                        + "' was cancelled ");
                throw new MediationDetailException(getRequestName());
            }
            logger.error("getHttpResponse", "IO Exception while send request '" + getRequestName()
                    + "' : ", e);
            throw new MediationException(MediationException.MediationErrorCode.IO_EXCEPTION,
                getRequestName(), "Http read timeout", null);
        } catch (Exception e) {
            if (aborted) {
                logger.error("getHttpResponse." + getRequestName(), "Request '" + getRequestName()
                        + "' was cancelled ");
                throw new MediationDetailException(getRequestName());
            } else {
                logger.error("getHttpResponse." + getRequestName(),
                    "Error occured while send request '" + getRequestName() + "' : ");
                logger.error("", "", e);
                throw new MediationException(MediationException.MediationErrorCode.SERVER_ERROR,
                    getRequestName(), "Error on http called mediation", null);
            }
        }
        return response;
    }

    /**
     * The first matching Set-Cookie header wins. Only the text before the first ";" is checked,
     * and the split limit of 2 keeps "=" inside the value, e.g. "JSESSIONID=a=b; Path=/" gives
     * "a=b".
     */
    private static String findJSessionId(HttpResponse response) {
        for (Header header : response.getHeaders("Set-Cookie")) {
            String value = header.getValue();
            if (value != null) {
                String[] pair = value.split(";")[0].split("=", 2);
                if (pair.length == 2 && "JSESSIONID".equalsIgnoreCase(pair[0].trim())
                        && pair[1].trim().length() > 0) {
                    return pair[1].trim();
                }
            }
        }
        return null;
    }

    /**
     * The up/down URL reads one key; the main and upload mediation URLs share another; any other
     * URL gives null, so no JSESSIONID cookie is sent.
     */
    private String getJSessionId() {
        String jsessionId = null;
        if (getMediationUrl().equals(MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl))) {
            jsessionId = PreferencesManager.getInstance().getString(
                PreferenceKey.UpDownCloudJSessionId, null);
        } else if (getMediationUrl().equals(
            MyCo.getAppContext().getString(R.string.middleMediationUrl))
                || getMediationUrl().equals(
                    MyCo.getAppContext().getString(R.string.middleUploadMediationUrl))) {
            jsessionId = PreferencesManager.getInstance().getString(
                PreferenceKey.MediationJSessionId, null);
        }
        return jsessionId;
    }

    /**
     * All four conditions must hold; a null value, a missing client or an existing cookie with the
     * same name leaves the store unchanged. Path "/" makes the cookie apply to every path.
     */
    private void addCookie(String name, String value) {
        if (name != null && value != null && httpClient != null && !hasCookie(name)) {
            final BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setPath("/");
            httpClient.getCookieStore().addCookie(cookie);
        }
    }

    /**
     * Name comparison ignores case, so "jsessionid" blocks adding "JSESSIONID".
     */
    private boolean hasCookie(String cookieName) {
        boolean hasCookie = false;
        if (cookieName != null && httpClient != null) {
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for (Cookie cookie : cookies) {
                if (cookieName.equalsIgnoreCase(cookie.getName())) {
                    hasCookie = true;
                    break;
                }
            }
        }
        return hasCookie;
    }

    /**
     * Joins every stored cookie as name=value with "; ", e.g. two cookies give "a=1; b=2"; an
     * empty store gives an empty string.
     */
    private String buildCookieHeader() {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        final StringBuilder sb = new StringBuilder();
        for (final Cookie cookie : cookies) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(cookie.getName()).append("=").append(cookie.getValue());
        }
        return sb.toString();
    }

}
