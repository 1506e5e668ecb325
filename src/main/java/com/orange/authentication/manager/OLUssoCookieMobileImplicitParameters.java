package com.orange.authentication.manager;

import android.content.Context;

/**
 * The parameters to be used with {@link OLAuthenticationManager} in order to authenticate with the
 * Orange Live single sign-on using mobile implicit authentication.
 */
public class OLUssoCookieMobileImplicitParameters extends UssoCookieParameters {
    /**
     * Create the parameters needed for the mobile-implicit authentication mechanism with the
     * single-sign on, using a short term cookie.
     *
     * @param consumerKey The consumer key
     */
    public OLUssoCookieMobileImplicitParameters(String consumerKey) {
        // Delegates with false, so a short term cookie is used and both constructors store the
        // same keys.
        this(consumerKey, false);
    }

    /**
     * Create the parameters needed for the mobile-implicit authentication mechanism with the
     * single-sign on.
     *
     * @param consumerKey The consumer key
     * @param longTermCookie True if you want a long term cookie or false if you want a short term cookie
     */
    public OLUssoCookieMobileImplicitParameters(String consumerKey, boolean longTermCookie) {
        super(consumerKey);
        // Identity reuse is always switched off for this mechanism, whichever constructor is
        // called.
        put("REUSE_LAST_IDENTITY", false);
        put("PARAMETER_USE_LONGTERM_COOKIE", longTermCookie);
    }

    @Override
    Manager createManager(Context context) {
        // This choice of manager is what makes these parameters run mobile-implicit
        // authentication.
        return new UssoCookieMobileImplicitManager(context, this);
    }
}
