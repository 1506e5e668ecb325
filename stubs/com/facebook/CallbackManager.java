// Stand-in for the Facebook SDK's share API (com.facebook; the served facebook-android-sdk needs a Facebook app id,
// the Facebook app or facebook.com to share, so it is not used):
// the activity results handed to it are answered by no activity of the stand-in, so none is consumed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** @return whether the result belonged to a Facebook activity */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
