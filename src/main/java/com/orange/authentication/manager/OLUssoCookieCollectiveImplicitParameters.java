package com.orange.authentication.manager;

import android.content.Context;

/**
 * <p>
 * {@code OLUssoCookieCollectiveImplicitParameters} is an implementation of {@code
 * OLAuthenticationParameters} that implements the USSO Collective Implicit authentication mechanism
 * on Android.
 * </p>
 * 
 * @see OLAuthenticationManager
 */
public class OLUssoCookieCollectiveImplicitParameters extends UssoCookieParameters {

	/**
	 * Defaults to not using the long-term cookie.
	 */
	public OLUssoCookieCollectiveImplicitParameters(String uri) {
		this(uri, false);
	}

	public OLUssoCookieCollectiveImplicitParameters(String uri, boolean useLongTermCookie) {
		super(uri);

		// Collective mode always disables reuse of the last identity and marks itself collective.
		// Only the long-term cookie flag is left to the caller.
		put("REUSE_LAST_IDENTITY", false);
		put("PARAMETER_USE_LONGTERM_COOKIE", useLongTermCookie);
		put("PARAMETER_IS_COLLECTIVE", true);
	}

	@Override
	Manager createManager(Context context) {
		// Called by OLAuthenticationManager.initialize(), which takes ownership of the returned
		// manager.
		return new UssoCookieCollectiveImplicitManager(context, this);
	}

}
