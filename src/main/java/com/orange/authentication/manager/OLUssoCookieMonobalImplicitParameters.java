package com.orange.authentication.manager;

import android.content.Context;

/**
 * The parameters to be used with {@link OLAuthenticationManager} in order to authenticate with the
 * Orange Live single sign-on using Monobal implicit authentication.
 */
public class OLUssoCookieMonobalImplicitParameters extends UssoCookieParameters {
    /**
     * Create the parameters needed for the monobal-implicit authentication mechanism with the
     * single-sign on, using a short term cookie.
     *
     * @param consumerKey The consumer key
     */
    public OLUssoCookieMonobalImplicitParameters(String consumerKey) {
        // Passes false, so this form gives a short term cookie while storing exactly the same keys
        // as the full constructor.
        this(consumerKey, false);
    }

    /**
     * Create the parameters needed for the monobal-implicit authentication mechanism with the
     * single-sign on.
     *
     * @param consumerKey The consumer key
     * @param longTermCookie True if you want a long term cookie or false if you want a short term cookie
     */
    public OLUssoCookieMonobalImplicitParameters(String consumerKey, boolean longTermCookie) {
        super(consumerKey);
        // Reuse of the last identity is always disabled here, with either constructor.
        put("REUSE_LAST_IDENTITY", false);
        put("PARAMETER_USE_LONGTERM_COOKIE", longTermCookie);
    }

    @Override
    Manager createManager(Context context) {
        // The manager created here is what binds these parameters to monobal-implicit
        // authentication.
        return new UssoCookieMonobalImplicitManager(context, this);
    }
}
