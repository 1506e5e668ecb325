/*
 * Implicit authentication for a connection through a home box. It proceeds only when the initial
 * network is Wi-Fi, posts a user-info request to the secure USSO address, and hands the reply to
 * the inherited parser before the superclass step runs. On platforms other than the two production
 * ones, a configured box IP is sent along in a request header.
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

class UssoCookieMonobalImplicitManager extends UssoCookieManager {

	UssoCookieMonobalImplicitManager(Context pContext, OLUssoCookieMonobalImplicitParameters pParameters) {
		super(pContext, pParameters);
	}

	@Override
	protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException, DateParseException, JSONException, SAXException {
		// Any non-Wi-Fi type, mobile included, ends the attempt before a request is built.
		boolean isWifi = getInitialNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
		if (!isWifi) {
			throw new OLBadNetworkException();
		}

		HttpPost httpPost = getUserInfoUri(UssoPlatform.getUssoUri(), OLIdentityOrigin.MONOBAL_IMPLICIT, false);

		// An absent parameter defaults to "", which TextUtils.isEmpty rejects, so no header is
		// added.
		String ip = getParameters().get("PARAMETER_BOX_IP", "");
		// Passes the box IP address to the server in a header
		if (!TextUtils.isEmpty(ip) && (OLUssoPlatformType.PROD_COM_PLATFORM != UssoPlatform.getCurrentPlatform()
				&& OLUssoPlatformType.PROD_OFR_PLATFORM != UssoPlatform.getCurrentPlatform())) {
			httpPost.addHeader("WT_Hack_Client-IP", ip);
		}

		HttpResponse response = getAbstractHttpClient().execute(httpPost);

		// The long-term cookie flag defaults to false when absent, and the domain is taken from
		// the URI actually requested.
		parseUserInfoResponse(response, OLIdentityOrigin.MONOBAL_IMPLICIT, getUriDomain(Uri.parse(httpPost.getURI()
		.toString())), getParameters().get(
		"PARAMETER_USE_LONGTERM_COOKIE", false), null);

		super.asyncAuthentication();
	}

}
