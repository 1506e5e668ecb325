/*
 * Implicit authentication over mobile data. It builds a user-info POST against the plain-HTTP
 * implicit USSO address, sends it over the mobile network, and passes the reply to the inherited
 * user-info parser before the superclass step runs. When the initial network is not mobile, the
 * request is forced onto a high-priority mobile route through HipriManager. Failing to get that
 * route, or a 403 reply on it, ends the attempt with OLBadNetworkException.
 */
package com.orange.authentication.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateParseException;
import org.json.JSONException;
import org.xml.sax.SAXException;

class UssoCookieMobileImplicitManager extends UssoCookieManager {
	UssoCookieMobileImplicitManager(Context pContext, OLUssoCookieMobileImplicitParameters pParameters) {
		super(pContext, pParameters);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException, DateParseException, JSONException, SAXException {
		HttpResponse response;
		HttpPost httpPost = getUserInfoUri(UssoPlatform.getUssoImplicitUri(), OLIdentityOrigin.MOBILE_IMPLICIT, false);
		// The route is chosen from getInitialNetworkInfo(). Any type other than TYPE_MOBILE, such
		// as Wi-Fi, takes the hipri branch.
		boolean isMobile = getInitialNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;

		// Off the mobile network, the request is routed through a high-priority mobile connection
		if (!isMobile) {
			HipriManager hipriManager = new HipriManager(getContext());
			// HipriManager is given the host of getUssoUri(), not of the implicit URI the POST
			// targets. A false result aborts before any request is sent.
			boolean tryHipriProxy = hipriManager.useHipriIfRequired(new URL(UssoPlatform.getUssoUri()).getHost());
			if (!tryHipriProxy) {
				throw new OLBadNetworkException();
			}
			setProxyParams(httpPost, ConnectivityManager.TYPE_MOBILE_HIPRI);
			response = getAbstractHttpClient().execute(httpPost);
			// A 403 on the hipri route is reported as a network problem instead of being parsed as
			// a user-info reply.
			if (tryHipriProxy && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				throw new OLBadNetworkException();
			}
		} else {
			setProxyParams(httpPost, ConnectivityManager.TYPE_MOBILE);
			response = getAbstractHttpClient().execute(httpPost);
		}

		// The cookie domain comes from the URI actually requested. The long-term cookie flag
		// defaults to false when the parameter is absent.
		parseUserInfoResponse(response, OLIdentityOrigin.MOBILE_IMPLICIT, getUriDomain(Uri.parse(httpPost.getURI()
				.toString())), getParameters().get(
				"PARAMETER_USE_LONGTERM_COOKIE", false), null);
		super.asyncAuthentication();
	}
}
