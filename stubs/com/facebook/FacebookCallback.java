// Stand-in for the Facebook SDK's share API (com.facebook; the served facebook-android-sdk needs a Facebook app id,
// the Facebook app or facebook.com to share, so it is not used):
// the callback a share reports its result to.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
