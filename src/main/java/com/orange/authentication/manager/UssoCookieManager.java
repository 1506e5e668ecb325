package com.orange.authentication.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base of the Usso cookie managers: starts the authentication as soon as it is created, builds the
 * userinfo request of each mechanism, reads the answer into the current identity with its wassup
 * cookie, and ends in READY with the identity saved.
 *
 * <p>
 * The userinfo request is a form POST to {@code <usso uri>WT/userinfo/}. The answer is the wassup
 * cookie (Set-Cookie) and an XML document whose elements carry the user's data in their
 * {@code value} attribute ({@code <uid value="..."/>}, "UNAVAILABLE" when unknown); a refusal is any
 * other status, reported with its body (an {@code <error><code>} document).
 * </p>
 */
abstract class UssoCookieManager extends Manager {

	/** The identity being authenticated; null when the last used one was asked for and there is none */
	private final OLUssoCookieIdentity mIdentity;

	UssoCookieManager(Context context, UssoCookieParameters parameters) {
		super(context, parameters);
		mIdentity = parameters.get("REUSE_LAST_IDENTITY", false)
				? (OLUssoCookieIdentity) OLAuthenticationManager.getInstance().getLastUsedIdentity(context)
				: new OLUssoCookieIdentity();
		startAsyncAuthentication();
	}

	/**
	 * Ends the authentication of the subclasses: the identity they filled is saved as the last used
	 * one and the state becomes READY. Nothing is done while an OTP is awaited.
	 */
	@Override
	protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException,
			ParserConfigurationException, DateParseException, JSONException, SAXException {
		if (getState() == OLAuthenticationState.WAIT_FOR_OTP) {
			return;
		}
		if (mIdentity == null || !mIdentity.isInitialized()) {
			throw new OLNoIdentityException("No identity in the answer");
		}
		saveIdentity(mIdentity);
		setState(OLAuthenticationState.READY, null);
	}

	@Override
	public OLAuthenticationIdentity getCurrentIdentity() {
		return mIdentity;
	}

	/**
	 * A running manager keeps its platform; {@link OLAuthenticationManager} changes it between runs.
	 */
	@Override
	public boolean setPlatform(OLUssoPlatformType platform) {
		return false;
	}

	/**
	 * A running manager keeps its MCO; {@link OLAuthenticationManager} changes it between runs.
	 */
	@Override
	public boolean setMCO(OLUssoMCO ussoMco) {
		return false;
	}

	/**
	 * Builds the userinfo request.
	 *
	 * @param baseUri      the Usso uri of the platform (https, or http for the implicit mobile one)
	 * @param origin       the mechanism: LOGIN_PASSWORD sends the login and the password
	 * @param withIdentity true to authenticate with the cookie of the current identity instead
	 */
	HttpPost getUserInfoUri(String baseUri, OLIdentityOrigin origin, boolean withIdentity) throws IOException {
		final HttpPost request = new HttpPost(baseUri + "WT/userinfo/");
		final List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("serv", getParameters().get("SERVICE_ID", "")));
		form.add(new BasicNameValuePair("wt-mco", "MCO=" + OLAuthenticationManager.getInstance().getMCO()));
		if (getParameters().get("PARAMETER_USE_LONGTERM_COOKIE", false)) {
			form.add(new BasicNameValuePair("wt-ltc", "1"));
		}
		if (getParameters().get("PARAMETER_IS_COLLECTIVE", false)) {
			form.add(new BasicNameValuePair("wt-idcoll", "yes"));
		}
		if (withIdentity) {
			// the client sends the stored cookie with the request
			addCookie(mIdentity.getCookie());
		} else if (origin == OLIdentityOrigin.LOGIN_PASSWORD) {
			form.add(new BasicNameValuePair("wt-login", getParameters().get("PARAMETER_LOGIN_VALUE", "")));
			form.add(new BasicNameValuePair("wt-pwd", getParameters().get("PARAMETER_PASSWORD_VALUE", "")));
		}
		request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return request;
	}

	/**
	 * Reads the userinfo answer into the current identity, with the wassup cookie the client received
	 * for the domain.
	 *
	 * @param response       the answer, null when the request was not sent (interrupted)
	 * @param origin         the mechanism used
	 * @param domain         the domain of the wassup cookie
	 * @param longTermCookie whether a long term cookie was asked for (the server sets its expiry)
	 * @param login          the login given by the user, null for the implicit mechanisms
	 */
	void parseUserInfoResponse(HttpResponse response, OLIdentityOrigin origin, String domain, boolean longTermCookie,
			String login) throws OLStateChangedException, IOException, ParserConfigurationException, SAXException {
		if (response == null) {
			throw new OLStateChangedException("Authentication interrupted");
		}
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new OLUssoCookieHttpException(response);
		}

		final Map<String, String> fields = new HashMap<String, String>();
		final InputStream content = response.getEntity().getContent();
		try {
			final NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(content)
					.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					final Element element = (Element) nodes.item(i);
					final String value = element.getAttribute("value");
					fields.put(element.getTagName(), "UNAVAILABLE".equals(value) ? "" : value);
				}
			}
		} finally {
			content.close();
		}

		Cookie wassup = null;
		for (Cookie cookie : getAbstractHttpClient().getCookieStore().getCookies()) {
			if (UssoPlatform.getWassupCookieName().equals(cookie.getName()) && cookie.getDomain() != null
					&& stripDot(cookie.getDomain()).equalsIgnoreCase(stripDot(domain))) {
				wassup = cookie;
			}
		}
		if (wassup == null) {
			throw new OLNoIdentityException("No " + UssoPlatform.getWassupCookieName() + " cookie for " + domain);
		}

		final OLUssoCookieIdentity identity = mIdentity;
		identity.setFirstName(fields.get("ufn"));
		identity.setLastName(fields.get("uln"));
		identity.setUserIdentityType(toInt(fields.get("uit"), -1));
		identity.setUserId(fields.get("uid"));
		identity.setUserHierarchicalLevel(fields.get("uip"));
		if (login != null) {
			identity.setUserGivenLogin(login);
		}
		identity.setEmail(fields.get("ulo"));
		identity.setMsisdn(fields.get("msisdn"));
		identity.setDisplayName(fields.get("dsn"));
		identity.setMco(fields.get("mco"));
		identity.setUserLanguage(fields.get("lang"));
		identity.setProductsSubscribtion(toInt(fields.get("spr"), 0));
		identity.setCommercialSegment(fields.get("usc"));
		identity.setUidpm(fields.get("uidpm"));
		identity.setConvergenceStatus(OLUssoConvergenceStatusState.valueOf(toInt(fields.get("ucs"), -1)));
		identity.setOrigin(origin);

		manageTags(identity);
		manageMerge(identity);

		addCookie(wassup);
	}

	private static int toInt(String value, int defaultValue) {
		return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
	}

	private static String stripDot(String domain) {
		return domain.startsWith(".") ? domain.substring(1) : domain;
	}

	/**
	 * The domain for the wassup cookie of a host: the host less its first label, with a leading dot
	 * ("sso.portal-local.example" gives ".portal-local.example").
	 */
	static String getUriDomain(Uri uri) {
		final String host = uri.getHost();
		final int dot = host.indexOf('.');
		return dot > 0 ? host.substring(dot) : host;
	}

	/**
	 * Sends the request through the proxy of the mobile network, when it has one.
	 */
	@SuppressWarnings("deprecation")
	void setProxyParams(HttpPost request, int networkType) {
		final String host = android.net.Proxy.getDefaultHost();
		final int port = android.net.Proxy.getDefaultPort();
		if (host != null && port > 0) {
			ConnRouteParams.setDefaultProxy(request.getParams(), new HttpHost(host, port));
		}
	}

	/**
	 * Keeps the tag the user gave to the stored copy of this identity.
	 */
	void manageTags(OLUssoCookieIdentity identity) {
		final OLUssoCookieIdentity stored = OLAuthenticationManager.getInstance().getIdentityByUserId(getContext(),
				identity.getUserId());
		if (stored != null && identity.getTag() == null) {
			identity.setTag(stored.getTag(), false);
		}
	}

	/**
	 * An identity stored under the same uidpm but another uid has been merged into this one: it is
	 * removed.
	 */
	void manageMerge(OLUssoCookieIdentity identity) {
		final OLUssoCookieIdentity stored = OLAuthenticationManager.getInstance().getIdentityByUidpm(getContext(),
				identity.getUidpm());
		if (stored != null && !TextUtils.equals(stored.getUserId(), identity.getUserId())) {
			OLAuthenticationManager.getInstance().forceDeleteIdentity(getContext(), stored);
		}
	}

	/**
	 * Gives the cookie to the HTTP client, which sends it to its domain, and to the current identity.
	 */
	void addCookie(Cookie cookie) {
		getAbstractHttpClient().getCookieStore().addCookie(cookie);
		mIdentity.setCookie(cookie);
	}

	static Cookie getNewWassupCookie(String value, Date expires, String domain) {
		final BasicClientCookie cookie = new BasicClientCookie(UssoPlatform.getWassupCookieName(), value);
		cookie.setDomain(domain);
		cookie.setPath(UssoPlatform.getWassupCookiePath());
		cookie.setExpiryDate(expires);
		return cookie;
	}
}
