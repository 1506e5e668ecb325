package com.orange.fr.cloudorange.common.support;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * <code>javax.net.ssl.HostnameVerifier</code> that checks the host name with the platform's
 * default verifier.
 */
final class PlatformHostnameVerifier implements HostnameVerifier {

    // captured before this class can be installed as the default verifier
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The delegate is read once at class load, so later changes to the default verifier do not
        // change this answer.
        return platformVerifier.verify(hostname, session);
    }
}
