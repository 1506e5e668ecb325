/*
 * Runs the collective-implicit sign-on attempt. It first requires the initial network to be Wi-Fi,
 * then builds a user-info POST for the current single sign-on address and sends it through the
 * shared HTTP client. The response, the request's domain and the long-term cookie flag then go to
 * the parsing step, after which the superclass authentication runs.
 */
package com.orange.authentication.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateParseException;
import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * This class manages the authentication process when {@link com.orange.authentication.manager.OLUssoCookieCollectiveImplicitParameters}
 * are used.
 */
class UssoCookieCollectiveImplicitManager extends UssoCookieManager {
    UssoCookieCollectiveImplicitManager(Context context, OLUssoCookieCollectiveImplicitParameters params) {
        super(context, params);
    }

    @Override
    protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException, DateParseException, JSONException, SAXException {
        // Only a Wi-Fi initial network is accepted; any other type, mobile data included, ends the
        // attempt with OLBadNetworkException before a request is built.
        boolean isWifiConnected = getInitialNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        if (!isWifiConnected) {
            throw new OLBadNetworkException();
        }

        HttpPost request = getUserInfoUri(UssoPlatform.getUssoUri(), OLIdentityOrigin.COLLECTIVE_IMPLICIT, false);

        // Outside the production platforms, forward the box IP address in a header
        String adsl = getParameters().get("PARAMETER_BOX_IP", "");
        if (!TextUtils.isEmpty(adsl) && (OLUssoPlatformType.PROD_COM_PLATFORM != UssoPlatform.getCurrentPlatform() && OLUssoPlatformType.PROD_OFR_PLATFORM != UssoPlatform.getCurrentPlatform())) {
            request.addHeader("WT_Hack_Client-IP", adsl);
        }

        HttpResponse response = getAbstractHttpClient().execute(request);
        // The domain comes from the URI of the request actually sent, and this implicit origin
        // passes no login value.
        parseUserInfoResponse(response, OLIdentityOrigin.COLLECTIVE_IMPLICIT, getUriDomain(Uri.parse(request.getURI().toString())), getParameters().get("PARAMETER_USE_LONGTERM_COOKIE",
                false), null);
        super.asyncAuthentication();
    }
}
