/*
 * Account authenticator for the sync account type. addAccount answers with an intent for the
 * authenticator activity rather than creating the account itself. getAccountRemovalAllowed lets
 * the base class decide, and when removal is allowed it first deletes that account's sync
 * databases, source-config preference keys and SMS cache rows. The credential and token methods
 * return null, and hasFeatures reports false for every feature.
 */
package com.orange.sync.fr.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.gallavio.util.SyncLog;
import com.orange.fr.cloudorange.R;
import com.orange.sync.fr.SyncHelper;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.xms.SmsCacheHelper;

public final class OrangeAccountAuthenticator extends AbstractAccountAuthenticator
{
    private final String logTag = "AcmeAuthenticator";

    private final Context context;

    /**
     * The context is kept so that addAccount can build its intent and so that removal can delete
     * databases and preferences.
     */
    public OrangeAccountAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] features, Bundle options)
    {
    	
        // The bundle holds only KEY_INTENT, so AccountManager launches the activity. The activity
        // gets the account type, the token type, IS_ADDING_ACCOUNT set to true and the response
        // object it needs to report the result back.
        final Intent intent = new Intent(context, OrangeAuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * confirmCredentials, editProperties, getAuthToken and updateCredentials all return null and
     * do nothing else.
     */
    @Override
    public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
    {
        return null;
    }

    @Override
    public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        return null;
    }

    @Override
    public final Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException
    {
    	new StringBuilder().append("Trying to remove account : ").append(account).toString();
        final Bundle result = super.getAccountRemovalAllowed(response, account);

        // Cleanup runs only when the base result carries a boolean decision and no intent, meaning
        // the answer is final and not handed off to a UI step.
        if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                && !result.containsKey(AccountManager.KEY_INTENT))
        {
            final boolean removalAllowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);

            
            if (removalAllowed)
            {
                new StringBuilder().append(account.name).append(" user's data will be removed").toString();
                final String name = account.name;
                try
                {
                    // remove the sync databases and source configs of this user
                    SyncConfig.accountName = name;
                    // SyncConfig.accountName now holds the removed account's name and is left that
                    // way after this method.
                    final String suffix = SyncHelper.buildDatabaseName("");
                    // Calendar and contact databases reuse the suffix built from an empty path.
                    // The item status, mapping and sync status databases each get a name built
                    // from one of three source paths.
                    context.deleteDatabase("gallavio.db_calendars_events_c2" + suffix);
                    context.deleteDatabase("gallavio.db_contacts_vc1" + suffix);
                    context.deleteDatabase("gallavio.db_itemsyncstatuses_" + SyncHelper.buildDatabaseName("./Address"));
                    context.deleteDatabase("gallavio.db_itemsyncstatuses_" + SyncHelper.buildDatabaseName("./SyncAccount"));
                    context.deleteDatabase("gallavio.db_itemsyncstatuses_" + SyncHelper.buildDatabaseName("./CalendarEvent"));
                    context.deleteDatabase("gallavio.db_mappings_" + SyncHelper.buildDatabaseName("./Address"));
                    context.deleteDatabase("gallavio.db_mappings_" + SyncHelper.buildDatabaseName("./SyncAccount"));
                    context.deleteDatabase("gallavio.db_mappings_" + SyncHelper.buildDatabaseName("./CalendarEvent"));
                    context.deleteDatabase("gallavio.db_syncstatus_" + SyncHelper.buildDatabaseName("./Address"));
                    context.deleteDatabase("gallavio.db_syncstatus_" + SyncHelper.buildDatabaseName("./SyncAccount"));
                    context.deleteDatabase("gallavio.db_syncstatus_" + SyncHelper.buildDatabaseName("./CalendarEvent"));
                    // The contact config (prefix 1) and the calendar config (prefix 2) are removed
                    // under the same account suffix that is used for the databases.
                    final String contactSourceConfigKey = "source_config1" + suffix;
                    // commit() writes synchronously before the next key is removed.
                    context.getSharedPreferences("orange_sdk_sync", Context.MODE_PRIVATE).edit().remove(contactSourceConfigKey).commit();
                    final String calendarSourceConfigKey = "source_config2" + suffix;
                    context.getSharedPreferences("orange_sdk_sync", Context.MODE_PRIVATE).edit().remove(calendarSourceConfigKey).commit();

                    // The SMS cache database is closed in the finally block even when the delete
                    // fails. Rows are deleted only when the account name is non-empty.
                    final SQLiteDatabase db = SmsCacheHelper.getInstance(context).getWritableDatabase();
                    try
                    {
                        if (name != null && !name.isEmpty())
                        {
                            try
                            {
                                db.delete("smsCacheList", "orange_account = ? ", new String[] {name});
                            }
                            catch (Exception e)
                            {
                                throw new SQLException("Failed to delete SmsCache " + e.getMessage());
                            }
                        }
                    }
                    finally
                    {
                        db.close();
                    }
                    SyncLog.info("Acme SDK Sync cache deleted for user : " + name);
                }
                catch (Exception e)
                {
                    // Any failure stops the remaining cleanup steps and is only printed. The base
                    // result is still returned, so removal goes ahead.
                    e.printStackTrace();
                }

            }
        }

        // The base class decision is passed back unchanged. This class adds side effects only.
        return result;
    }

    @Override
    public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        return null;
    }

    @Override
    public final String getAuthTokenLabel(String authTokenType)
    {
        // Returns the app name only when the argument equals the account type string, and null for
        // anything else, including both token type constants.
        return authTokenType.equals(AccountGeneral.ACCOUNT_TYPE) ? context.getString(R.string.app_name) : null;
    }

    @Override
    public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
        // The answer is always false, whatever features are requested.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        return null;
    }
}
