/*
 * Asks the server whether the running app version is still supported. A caller first runs
 * sendRequest, which sends a GET to the versioning service, then passes the response to
 * parseResponse, which runs a SAX parse with this object as its handler; the getters then expose
 * what was found. startElement clears a text buffer, characters fills it, and endElement copies it
 * into the field matching the closing element's name, so all parse state lives on the instance.
 */
package com.orange.fr.cloudorange.common.parsers;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse the Server response after calling the service to check if the version we are using
 * is still supported or not
 * 
 */
public class VersioningParser extends DefaultHandler {
    
    private static final AppLogger LOG = AppLogger.forClass(VersioningParser.class);

    /**
     * Possible types of the server response.<br/>
     */
    public enum ActionType {
        /**
         * The codes 0 to 4 map to these five values in declaration order; parseActionType gives
         * INVALID for anything else.
         */
        NO_VERSIONNING_MESSAGE,
        UPDATE_MANDATORY, // Update is mandatory
        UPDATE_OPTIONAL, // Update is optional
        END_OF_LIFE, // Version has reached end of life
        MESSAGE, // Server message type
        INVALID // Response is invalid
    };

    /**
     * parseStatus maps a missing or empty code to OK and codes 2 to 6 to the next five values in
     * order; any other code, 1 included, becomes OTHER_ERROR.
     */
    public enum ResponseStatus {
        OK,
        BDD_ERROR,
        MSISDN_ERROR,
        USER_AGENT_ERROR,
        APP_NAME_FORMAT_ERROR,
        APP_VERSION_FORMAT_ERROR,
        OTHER_ERROR
    }

    /** XML element : action type */
    private ActionType actionType;

    /** XML element : message */
    private String message;
    
    /** XML element : URL */
    private String url;
    
    /** XML element : url to download */
    private String urlDownload;
    
    /** response status */
    private ResponseStatus status = ResponseStatus.OK;

    /** Intermediate buffer to store characters */
    private StringBuffer textBuffer;
    
    /**
     * Determines the server response type
     * 
     * @param type
     *            to parse
     * @return corresponding action type that was sent by the server
     */
    public ActionType parseActionType(final String type) {
        // Starts as INVALID, so null, empty, non-numeric and out-of-range input all return it,
        // e.g. "7" and "abc". Integer.parseInt does not trim, so a digit with surrounding
        // whitespace, such as a newline, is also INVALID.
        ActionType result = ActionType.INVALID;
        if (type != null && !type.equals("")) {
            try {
                switch (Integer.parseInt(type)) {
                    case 0:
                        result = ActionType.NO_VERSIONNING_MESSAGE;
                        break;
                    case 1:
                        result = ActionType.UPDATE_MANDATORY;
                        break;
                    case 2:
                        result = ActionType.UPDATE_OPTIONAL;
                        break;
                    case 3:
                        result = ActionType.END_OF_LIFE;
                        break;
                    case 4:
                        result = ActionType.MESSAGE;
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException nfEx) {
                // an error has occurred
                result = ActionType.INVALID;
            }
        }
        return result;
    }

    public ResponseStatus parseStatus(final String state) {
        ResponseStatus result;

        // An absent code counts as success: "" gives OK, "3" gives MSISDN_ERROR, and "1" or "x"
        // give OTHER_ERROR.
        if (state == null || state.equals("")) {
            result = ResponseStatus.OK;
        } else {
            try {
                switch (Integer.parseInt(state)) {
                    case 2:
                        result = ResponseStatus.BDD_ERROR;
                        break;
                    case 3:
                        result = ResponseStatus.MSISDN_ERROR;
                        break;
                    case 4:
                        result = ResponseStatus.USER_AGENT_ERROR;
                        break;
                    case 5:
                        result = ResponseStatus.APP_NAME_FORMAT_ERROR;
                        break;
                    case 6:
                        result = ResponseStatus.APP_VERSION_FORMAT_ERROR;
                        break;
                    default:
                        result = ResponseStatus.OTHER_ERROR;
                        break;
                }
            } catch (NumberFormatException e) {
                result = ResponseStatus.OTHER_ERROR;
            }
        }

        return result;
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one element's text across several calls, so the pieces are appended rather
        // than stored.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        // Matching uses qName, so a namespace-prefixed tag would not match, and unknown elements
        // are ignored. Fields are never reset, so a reused instance keeps values from an earlier
        // response for elements the new one lacks.
        if (qName.equals("actionType")) {
            actionType = parseActionType(textBuffer.toString());
        } else if (qName.equals("message")) {
            message = textBuffer.toString();
        } else if (qName.equals("url")) {
            url = textBuffer.toString();
        } else if (qName.equals("urldwnld")) {
            urlDownload = textBuffer.toString();
        } else if (qName.equals("respStatus")) {
            status = parseStatus(textBuffer.toString());
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
        // A fresh buffer per element keeps one element's text out of the next; characters needs
        // this to have run first, since the buffer is otherwise null.
        textBuffer = new StringBuffer();
        super.startElement(uri, localName, name, attributes);
    }

    /**
     * Sends the versioning request to the server
     * 
     * @return HttpResponse object, or null on error
     */
    public HttpResponse sendRequest() {
        // A new client is built on every call, with https registered on port 443 through the
        // default SSL socket factory.
        HttpClient httpclient = new DefaultHttpClient();
        // Register the https scheme
        Scheme sch = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
        httpclient.getConnectionManager().getSchemeRegistry().register(sch);
        HttpGet httpGet = new HttpGet();
        httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        HttpResponse response;

        try {
            // The resource value is joined to the path with no separator added, so it must end
            // with one itself.
            String url = new StringBuilder(MyCo.getAppContext().getString(R.string.middleMediationUrl))
                    .append("CrossServices/getVersioning").toString();

            httpGet.setURI(new URI(url));
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            basicHttpParams.setParameter("appID", "YOUR_APP_ID");

            // The timeout resource is read as an integer number of milliseconds; a non-numeric
            // value throws, and the catch below turns that into a null response.
            HttpConnectionParams.setConnectionTimeout(basicHttpParams,
                    Integer.parseInt(MyCo.getAppContext().getString(R.string.httpTimeout)));
            httpGet.setParams(basicHttpParams);

            LOG.debug("[" + "sendRequest" + "] Send request ...");
            LOG.debug("[" + "sendRequest" + "] AMP User-Agent = " + CloudUtils.getAmpUserAgent());
            httpGet.setHeader("X_AMP_UA", CloudUtils.getAmpUserAgent());

            // The status code is not checked here; parseResponse treats anything other than 200 as
            // an error.
            response = httpclient.execute(httpGet);
        } catch (Exception e) {
            LOG.debug("[" + "sendRequest" + "] Error while sending request", e);
            response = null;
        }

        return response;
    }

    /**
     * Parses the versioning response
     * 
     * @param response
     *            to parse
     */
    public void parseResponse(final HttpResponse response) {
        // variables declaration
        SAXParserFactory factory;
        SAXParser parser;
        XMLReader xreader;
        // A null or non-200 response sets OTHER_ERROR without parsing, leaving actionType and the
        // text fields as they were.
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            status = ResponseStatus.OTHER_ERROR;
            LOG.warn("[" + "sendRequest" + "] Response is null or status code different of " + 200);
        } else {

            factory = SAXParserFactory.newInstance();

            try {
                parser = factory.newSAXParser();
                xreader = parser.getXMLReader();
                try {
                    // Do not resolve external entities
                    xreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // the parser does not support these features
                }
                xreader.setContentHandler(this);
                // The stream is closed in finally, so it is released even when parsing throws.
                InputStream contentStream = response.getEntity().getContent();
                try {
                    xreader.parse(new InputSource(new BufferedReader(new InputStreamReader(contentStream))));
                } finally {
                    contentStream.close();
                }
            } catch (ParserConfigurationException e) {
                LOG.error("", "", e);
            } catch (SAXException e) {
                LOG.error("", "", e);
            } catch (IOException e) {
                LOG.error("", "", e);
            }

        }
    }

    /**
     * @return the actionType
     */
    public ActionType getActionType() {
        // Null until an actionType element has been parsed, which differs from INVALID, meaning
        // the element held an unrecognised code.
        return this.actionType;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the urlDownload
     */
    public String getUrlDownload() {
        return urlDownload;
    }

}
