// Stand-in for the Facebook SDK's share API (com.facebook; the served facebook-android-sdk needs a Facebook app id,
// the Facebook app or facebook.com to share, so it is not used):
// the error a share reports to its callback.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
