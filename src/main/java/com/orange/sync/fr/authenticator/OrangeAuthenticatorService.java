/*
 * Every bind receives the binder of a single static authenticator, which is created on the first
 * onBind with this service as its context and reused afterwards.
 */
package com.orange.sync.fr.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OrangeAuthenticatorService extends Service
{
    private static final String TAG = OrangeAuthenticatorService.class.getSimpleName();

    private static OrangeAccountAuthenticator authenticator = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        if (authenticator == null)
        {
            authenticator = new OrangeAccountAuthenticator(this);
        }
        return authenticator.getIBinder();
    }
}
