/*
 * Performs the login-password sign-on. It builds a user-info POST for the current single sign-on
 * address and sends it unless the thread has been interrupted. It then passes the response, the
 * request's domain, the long-term cookie flag and the login value to the parsing step before the
 * superclass step runs.
 */
package com.orange.authentication.manager;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateParseException;
import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Login-password part of the Orange Live single sign-on authentication system.
 */
final class UssoCookieLoginManager extends UssoCookieManager {
    UssoCookieLoginManager(Context context, OLUssoCookieWithLoginPasswordParameters params) {
        super(context, params);
    }

    @Override
    protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException, DateParseException, JSONException, SAXException {
        HttpPost request = getUserInfoUri(UssoPlatform.getUssoUri(), OLIdentityOrigin.LOGIN_PASSWORD, false);
        HttpResponse response = null;
        // If the thread is already interrupted, no request is sent and the response stays null, so
        // parseUserInfoResponse receives null.
        boolean isThreadInterrupted = Thread.currentThread().isInterrupted();
        if (!isThreadInterrupted) {
            response = getAbstractHttpClient().execute(request);
        }
        parseUserInfoResponse(response, OLIdentityOrigin.LOGIN_PASSWORD, getUriDomain(Uri.parse(request.getURI().toString())), getParameters().get("PARAMETER_USE_LONGTERM_COOKIE", false),
                getParameters().get("PARAMETER_LOGIN_VALUE", ""));
        super.asyncAuthentication();
    }
}
