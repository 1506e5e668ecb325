/*
 * Two-step one-time-password login run as async authentication. The first run, with no OTP in the
 * parameters, asks the OTP service for a code and moves to WAIT_FOR_OTP. setOtp then stores the
 * code and restarts authentication, which posts to the Verify endpoint. Each request is a form
 * POST signed with an MD5 of the shared key, service, msisdn, optional code and a millisecond
 * timestamp. On verification, status 1 fills the current identity and stores the returned cookie,
 * while other statuses map their error code to a specific exception.
 */
package com.orange.authentication.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.orange.authentication.tools.ByteTools;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

final class UssoCookieOtpManager extends UssoCookieManager {
	UssoCookieOtpManager(Context pContext, OLUssoCookieWithOtpParameters pParameters) {
		super(pContext, pParameters);
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void asyncAuthentication() throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException, DateParseException, JSONException, SAXException {
		String msisdn = getParameters().get("PARAMETER_MSISDN", "");
		String otp = getParameters().get("PARAMETER_OTP", null);
		String serviceId = getParameters().get("SERVICE_ID", "");
		String sharedKey = getParameters().get("PARAMETER_SHARED_KEY", "");
		// Fields are joined in this order: key-service-msisdn-, then code- when verifying, then
		// the timestamp. For example, key "k", service "s", msisdn "m", code "1234" and t 1000
		// give "k-s-m-1234-1000".
		String baseSignature = sharedKey + "-" + serviceId + "-" + msisdn + "-";

		Uri uri;
		String baseUri = getParameters().get("URI", "");
		// A non-empty "URI" parameter replaces the platform OTP address. In both cases
		// otp/bin/otp.cgi/ is appended as an already encoded path.
		if (TextUtils.isEmpty(baseUri)) {
			uri = Uri.parse(UssoPlatform.getOtpUri()).buildUpon().appendEncodedPath("otp/bin/otp.cgi/").build();
		} else {
			uri = Uri.parse(baseUri).buildUpon().appendEncodedPath("otp/bin/otp.cgi/").build();
		}
		// An OTP selects verification at .../otp/bin/otp.cgi/Verify/. Without one, the base path
		// requests a new code.
		if (otp != null) {
			uri = uri.buildUpon().appendEncodedPath("Verify/").build();
		}

		// The capacity of 5 matches the most entries added: msisdn, service, optional code, t and
		// signature.
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>(5);

		httpParams.add(new BasicNameValuePair("msisdn", msisdn));
		httpParams.add(new BasicNameValuePair("service", serviceId));
		if (otp != null) {
			httpParams.add(new BasicNameValuePair("code", otp));
			baseSignature += otp + "-";
		}

		// The same timestamp string goes into both the signed text and the t field, so the two
		// always match.
		String tString = Long.toString(Calendar.getInstance().getTimeInMillis());
		baseSignature += tString;

		httpParams.add(new BasicNameValuePair("t", tString));

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset. The ByteTools.toHex result is lowercased
		// before it is sent.
		byte[] digest = messageDigest.digest(baseSignature.getBytes());
		String stSignature = ByteTools.toHex(digest).toLowerCase();
		httpParams.add(new BasicNameValuePair("signature", stSignature));

		HttpEntity httpEntity = null;
		// If the thread was interrupted, no request is sent and httpEntity stays null. The attempt
		// then ends with "Invalid OTP response".
		if (!Thread.currentThread().isInterrupted()) {
			HttpPost httpPost = new HttpPost(uri.toString());
			httpPost.setEntity(new UrlEncodedFormEntity(httpParams));

			HttpResponse response = getAbstractHttpClient().execute(httpPost);
			// Only a 200 body is parsed. Any other code surfaces as OLUssoCookieHttpException
			// carrying the response.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new OLUssoCookieHttpException(response);
			}
			httpEntity = response.getEntity();

		}

		if (httpEntity == null) {
			throw new OLStateChangedException("Invalid OTP response");
		}

		JSONObject json = new JSONObject(EntityUtils.toString(httpEntity));
		// status is required, since getInt throws JSONException when it is missing. error defaults
		// to "" and is only read when status is not 1.
		int status = json.getInt("status");
		String error = json.optString("error", "");

		if (status == 1) {
			// In the first step only the state changes; no identity or cookie is touched.
			if (otp == null) {
				setState(OLAuthenticationState.WAIT_FOR_OTP, null);
			} else {
				String wassupCookie;
				Date expires;

				// The current identity is cast to OLUssoCookieIdentity. Every field here is read
				// with getString or getInt, so any missing key throws JSONException. The given
				// login is the msisdn the user entered.
				OLUssoCookieIdentity identity = (OLUssoCookieIdentity) getCurrentIdentity();
				identity.setFirstName(getJsonStringIfAvailable(json, "ufn"));
				identity.setLastName(getJsonStringIfAvailable(json, "uln"));
				identity.setUserIdentityType(json.getInt("uit"));
				identity.setUserId(json.getString("uid"));
				identity.setUserHierarchicalLevel(getJsonStringIfAvailable(json, "uip"));
				identity.setUserGivenLogin(msisdn);
				identity.setEmail(getJsonStringIfAvailable(json, "ulo"));
				identity.setMsisdn(getJsonStringIfAvailable(json, "msisdn"));
				identity.setDisplayName(getJsonStringIfAvailable(json, "dsn"));
				identity.setMco(getJsonStringIfAvailable(json, "mco"));
				identity.setUserLanguage(getJsonStringIfAvailable(json, "lang"));
				identity.setProductsSubscribtion(json.getInt("spr"));
				identity.setCommercialSegment(getJsonStringIfAvailable(json, "usc"));
				identity.setUidpm(getJsonStringIfAvailable(json, "uidpm"));
				// "UNAVAILABLE" maps to "", so a convergence status is set only when the server
				// sends a real value, which is parsed as an int.
				String ucs = getJsonStringIfAvailable(json, "ucs");
				if (!TextUtils.isEmpty(ucs)) {
					identity.setConvergenceStatus(OLUssoConvergenceStatusState.valueOf(Integer.parseInt(ucs)));
				}
				identity.setOrigin(OLIdentityOrigin.OTP);

				// cooses is split on ";" and the first part is the cookie value. The expiry is set
				// only with exactly two parts: "abc;expires=X" gives value "abc" and a date parsed
				// from "X". A missing cooses gives value "" and no expiry.
				String[] cooses = json.optString("cooses", "").split(";");
				wassupCookie = cooses[0];
				expires = cooses.length == 2 ? DateUtils.parseDate(cooses[1].split("=")[1]) : null;

				// Tags and merge run on the filled identity before the cookie is added.
				manageTags(identity);
				manageMerge(identity);

				// The cookie domain follows the OTP URI actually used, including a custom "URI"
				// parameter.
				addCookie(getNewWassupCookie(wassupCookie, expires, getUriDomain(uri)));
			}
		} else {
			// Missing and unknown msisdn share one exception, as do missing and invalid codes. Any
			// other error string, "" included, becomes an OLStateChangedException with that text.
			if (error.equals("ERR_MISSING_MSISDN") || error.equals("ERR_UNKNOWN_MSISDN")) {
				throw new OLUssoCookieOtpInvalidMsisdnException();
			}
			if (error.equals("ERR_BLACKLISTED")) {
				throw new OLUssoCookieOtpBlackListedMsisdnException();
			}
			if (error.equals("ERR_CODE_EXPIRED")) {
				throw new OLUssoCookieOtpExpiredCodeException();
			}
			if (error.equals("ERR_MISSING_CODE")) {
				throw new OLUssoCookieOtpInvalidCodeException();
			}
			if (error.equals("ERR_INVALID_CODE")) {
				throw new OLUssoCookieOtpInvalidCodeException();
			}

			throw new OLStateChangedException(error);
		}

		// This is reached only for status 1, in either step.
		super.asyncAuthentication();
	}

	/**
	 * Returns the value, or "" when the server sends the literal "UNAVAILABLE". A missing key
	 * throws JSONException.
	 */
	private String getJsonStringIfAvailable(JSONObject jsonObject, String key) throws JSONException {
		String value = jsonObject.getString(key);

		if (TextUtils.equals(value, "UNAVAILABLE")) {
			return "";
		}

		return value;
	}

	@Override
	public boolean setOtp(String otp) {
		// The OTP is accepted only in WAIT_FOR_OTP. In any other state it is ignored and false is
		// returned without starting authentication.
		boolean doAuth = getState() == OLAuthenticationState.WAIT_FOR_OTP;
		if (doAuth) {
			((OLUssoCookieWithOtpParameters) getParameters()).setOtp(otp);
			startAsyncAuthentication();
		}
		return doAuth;
	}
}
