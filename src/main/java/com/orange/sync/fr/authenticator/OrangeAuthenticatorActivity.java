package com.orange.sync.fr.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when an account of the sync type is added from the system settings. The sync account is
 * created by the app once its user has signed in, so this opens the app and ends the request
 * without an account.
 */
public class OrangeAuthenticatorActivity extends AccountAuthenticatorActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
        {
            startActivity(launch);
        }
        finish();
    }
}
