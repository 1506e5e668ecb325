/*
 * Builds Apache HttpClient instances set up from string resources: an optional https scheme backed
 * by TrustAllSocketFactory, a connection timeout and an optional HTTP proxy. closeHttpClient shuts
 * down a client's connection manager once the caller is done with it.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientFactory {
    private static final AppLogger logger = AppLogger.forClass(HttpClientFactory.class);
    
    private static boolean initialized = false;

    /**
     * Synchronized on the class, so concurrent callers build clients one at a time; each call
     * returns a fresh client.
     */
    public static synchronized HttpClient createHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        String trustSSL = MyCo.getAppContext().getString(R.string.trustSSLCertificates);
        // parseBoolean is true only for "true" in any case; any other value leaves the client's
        // default https handling in place.
        if(Boolean.parseBoolean(trustSSL)){
            // Registering under "https" replaces that scheme's socket factory in this client's
            // registry, with 443 as its default port.
            Scheme httpsScheme = new Scheme("https",new TrustAllSocketFactory(),443);
            //we trust all SSL certificates
            httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
        }

        // 60000 ms stays if the resource is missing or not a number; for example "abc" logs an
        // error and keeps 60 seconds. Only the connect timeout is set here.
        int timeout = 60000;
        try {
            timeout = Integer.parseInt(MyCo.getAppContext().getString(R.string.httpTimeout));
        } catch (Exception e) {
            logger.error("[getHttpClient] Unable to get timeout values");
        }

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);

        String httpProxyHost = MyCo.getAppContext().getString(R.string.httpProxyHost);
        String httpProxyPort = MyCo.getAppContext().getString(R.string.httpProxyPort);
        // A proxy is set only when both host and port are non-empty; a non-numeric port makes
        // parseInt throw NumberFormatException out of this method.
        if(httpProxyHost != null && !httpProxyHost.equalsIgnoreCase("")
                && httpProxyPort != null && !httpProxyPort.equalsIgnoreCase("")) {
            logger.info("[getHttpClient] Set proxy");
            HttpHost proxy = new HttpHost(httpProxyHost, Integer.parseInt(httpProxyPort), "http");
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        return httpClient;
    }

    public static void closeHttpClient(HttpClient httpClient) {
        // A null client or a client without a connection manager is ignored.
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            logger.debug("close", "Shutdown http client");
            httpClient.getConnectionManager().shutdown();
        }
    }
}
