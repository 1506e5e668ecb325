/*
 * Re-authenticates the identity the manager already holds. It refuses to run without a current
 * identity. It then posts a user-info request carrying that identity's origin, to the implicit
 * address on mobile data or to the secure address otherwise. The reply is parsed with the
 * long-term cookie flag forced on before the superclass step continues.
 */
package com.orange.authentication.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateParseException;
import org.json.JSONException;
import org.xml.sax.SAXException;

public class UssoCookieWithIdentityManager extends UssoCookieManager {

	private static String IDENTITY_NULL = "Identity is null";
	private static String DO_NOT_REUSE_IDENTITY = "No last used identity";

	public UssoCookieWithIdentityManager(Context pContext,
			UssoCookieParameters pParameters) {
		super(pContext, pParameters);
	}

	@Override
	protected void asyncAuthentication() throws OLStateChangedException,
			IOException, NoSuchAlgorithmException,
			ParserConfigurationException, DateParseException, JSONException,
			SAXException {

		OLUssoCookieIdentity identity = (OLUssoCookieIdentity) super.getCurrentIdentity();

		if (identity == null) {

			// Both branches throw OLNoIdentityException. Only the message differs, depending on
			// whether REUSE_LAST_IDENTITY was requested.
			if(super.getParameters().get("REUSE_LAST_IDENTITY", false)){
				throw new OLNoIdentityException(DO_NOT_REUSE_IDENTITY);
			}else{
				throw new OLNoIdentityException(IDENTITY_NULL);
			}
		}

		// The stored origin is used for both the request and the parser, instead of a fixed origin
		// as in the implicit managers.
		OLIdentityOrigin identityOrigin = identity.getOrigin();

		HttpPost httpPost;

		boolean isMobile = getInitialNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;

		if (isMobile) {
			// The third argument is true here, unlike the implicit managers, which pass false.
			httpPost = super.getUserInfoUri(UssoPlatform.getUssoImplicitUri(),
					identityOrigin, true);
		} else {
			httpPost = super.getUserInfoUri(UssoPlatform.getUssoUri(),
					identityOrigin, true);
		}

		HttpResponse httpResponse = super.getAbstractHttpClient().execute(
				httpPost);

		// The long-term cookie is always true here, whatever PARAMETER_USE_LONGTERM_COOKIE holds.
		super.parseUserInfoResponse(httpResponse, identityOrigin,
				UssoCookieManager.getUriDomain(Uri.parse(httpPost.getURI()
						.toString())), true, null);

		super.asyncAuthentication();
	}

}
