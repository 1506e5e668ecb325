package com.orange.authentication.manager;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * The {@code OLUssoCookieHttpException} exception class, called during Usso Cookie authentication
 * process.
 * </p>
 * 
 */
public final class OLUssoCookieHttpException extends OLAuthenticationHttpException {

    private final int mStatusCode;

    /**
     * This must be static because it runs inside the super() argument, before the instance exists.
     */
    private static String entityToString(final HttpResponse response) {
        String result = null;
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                result = EntityUtils.toString(entity);
            } catch (final Throwable e) {
                Log.w("orange.authentication.manager", "Entity read error: " + e);
            }
        }
        return result;
    }

    public OLUssoCookieHttpException(final HttpResponse response) {
        super(entityToString(response));
        // The status line does not depend on the entity, so it can still be read after the body
        // has been consumed.
        mStatusCode = response.getStatusLine().getStatusCode();
    }

    /**
     * Returns the status code of the HTTP response that caused this error.
     * 
     * @return HTTP status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        // The leading "" makes this string concatenation rather than int arithmetic.
        return "" + mStatusCode + ": " + getMessage();
    }
}
