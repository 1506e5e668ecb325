package com.orange.sync.fr;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.gallavio.sync.ConnectionSettings;
import com.gallavio.syncml.protocol.CTCap;
import com.gallavio.syncml.protocol.ContentType;
import com.gallavio.syncml.protocol.DataStore;
import com.gallavio.syncml.protocol.PropParam;
import com.gallavio.syncml.protocol.Property;
import com.gallavio.syncml.protocol.SourceRef;
import com.gallavio.syncml.protocol.SyncCap;
import com.gallavio.syncml.protocol.SyncType;
import com.gallavio.util.SyncLog;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.source.pim.contact.ContactSourceConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Stateless static helpers for building sync configs and requests and for querying the contacts
 * provider.
 */
public final class SyncHelper {
    /**
     * Creates a new sync config for the passed environment
     * 
     * @param environment
     *            one of TB1, TB2, PROD, DEV or SNCR
     * @return the connection settings
     * @throws Exception no sync config found
     */
    public static ConnectionSettings createSyncConfig(final String environment) throws Exception {
        // Maps TB1 to 2, TB2 to 3, PROD to 4, and DEV or SNCR to 1. Anything else, including null,
        // maps to 0 and makes the switch throw.
        int index = 0;
        if ("TB1".equals(environment)) {
            index = 2;
        } else if ("TB2".equals(environment)) {
            index = 3;
        } else if ("PROD".equals(environment)) {
            index = 4;
        } else if ("DEV".equals(environment) || "SNCR".equals(environment)) {
            index = 1;
        } else {
            index = 0;
        }
        ConnectionSettings connectionSettings = new ConnectionSettings();
        // baseUrl is read at call time, so it must already hold the target server before this
        // runs.
        connectionSettings.serverUrl = SyncConfig.baseUrl + "/syncml";

        com.gallavio.sync.Credentials credentials;
        switch (index) {
            // no known environment
            default:
                // Placing default first does not change which case matches. Only index 0 reaches
                // it, and throwing here guarantees credentials is assigned below.
                throw new Exception("NOSYNCCONFIG");

                // dev server
            case 1:
                connectionSettings.userAgent = "Vendor";
                credentials = new com.gallavio.sync.Credentials("Vendor", "Vendor");
                break;

                // TB1 server
            case 2:
                connectionSettings.userAgent = "Vendor";
                credentials = new com.gallavio.sync.Credentials("Vendor", "Vendor");
                break;

                // TB2 server
            case 3:
                connectionSettings.userAgent = "Vendor";
                credentials = new com.gallavio.sync.Credentials("Vendor", "Vendor");
                break;

                // Prod
            case 4:
                connectionSettings.userAgent = "Vendor";
                credentials = new com.gallavio.sync.Credentials("Vendor", "Vendor");
                break;
        }
        ContactSourceConfig contactSourceConfig = new ContactSourceConfig();
        contactSourceConfig.credentials = credentials;
        connectionSettings.credentials = contactSourceConfig;
        return connectionSettings;
    }

    /**
     * builds VCard Request
     * 
     * @param uri
     *            is the source URI Att
     * @param contentType
     *            is the content type of the vCards
     * @param version
     *            is the version of that content type
     * @return returns the VCard Request.
     */
    public static DataStore buildVCardRequest(String uri, String contentType, String version) {
        // The same content type and version go into both the Rx and Tx preferences.
        DataStore request = new DataStore();

        SourceRef sourceRef = SourceRef.newInstance();
        sourceRef.setValue(uri);
        request.setSourceRef(sourceRef);

        ContentType rxPref = new ContentType();
        rxPref.setType(contentType);
        rxPref.setVersion(version);
        request.setRxPref(rxPref);

        ContentType txPref = new ContentType();
        txPref.setType(contentType);
        txPref.setVersion(version);
        request.setTxPref(txPref);

        request.displayName = uri;

        SyncCap syncCap = new SyncCap();
        Vector syncTypes = new Vector();
        syncTypes.addElement(SyncType.TWO_WAY);
        syncTypes.addElement(SyncType.SLOW);
        syncTypes.addElement(SyncType.ONE_WAY_FROM_CLIENT);
        syncTypes.addElement(SyncType.REFRESH_FROM_CLIENT);
        syncTypes.addElement(SyncType.ONE_WAY_FROM_SERVER);
        syncTypes.addElement(SyncType.REFRESH_FROM_SERVER);
        syncCap.setSyncTypes(syncTypes);
        request.syncCap = syncCap;

        request.setMaxGuidSize(32);

        Vector properties = new Vector();
        // BEGIN, END and VERSION carry fixed values. The other properties are listed with no
        // values, and some are limited to the TYPE parameters given.
        properties.addElement(new Property("BEGIN", new String[] { "VCARD" }, new PropParam[] {}));
        properties.addElement(new Property("END", new String[] { "VCARD" }, new PropParam[] {}));
        properties.addElement(new Property("VERSION", new String[] { "2.1" }, new PropParam[] {}));
        properties.addElement(new Property("N", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("NICKNAME", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("BDAY", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("TITLE", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("ORG", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("NOTE", new String[] {}, new PropParam[] {}));

        properties.addElement(new Property("ADR", new String[] {}, new PropParam[] { new PropParam("TYPE", new String[] { "HOME", "WORK" }) }));
        properties.addElement(new Property("URL", new String[] {}, new PropParam[] { new PropParam("TYPE", new String[] { "HOME", "WORK" }) }));
        properties.addElement(new Property("X-ANNIVERSARY", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("X-GALLAVIO-CHILDREN", new String[] {}, new PropParam[] {}));

        properties.addElement(new Property("X-SYNCACCOUNT-ID", new String[] {}, new PropParam[] {}));

        properties.addElement(new Property("X-SPOUSE", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("UID", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("TZ", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("REV", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("GEO", new String[] {}, new PropParam[] {}));

        // Each comma-joined string such as "VOICE,HOME" is passed as one TYPE value, not as
        // separate values.
        properties.addElement(new Property("TEL", new String[] {}, new PropParam[] { new PropParam("TYPE", new String[] { "VOICE,HOME", "VOICE,WORK", "CELL", "VOICE", "FAX,HOME",
                "FAX,WORK", "PREF" }) }));
        properties.addElement(new Property("EMAIL", new String[] {}, new PropParam[] { new PropParam("TYPE", new String[] { "INTERNET", "INTERNET,HOME", "INTERNET,WORK",
                "INTERNET,HOME,X-GALLAVIO-INSTANTMESSENGER", "PREF" }) }));

        properties.addElement(new Property("PHOTO", new String[] {}, new PropParam[] { new PropParam("TYPE", new String[] { "BMP", "JPEG", "JPG", "PNG", "GIF" }),
                new PropParam("ENCODING", new String[] { "BASE64" }) }));
        // Entity for a REQUEST
        Vector ctCaps = new Vector();
        CTCap ctCap = new CTCap();
        ContentType ctType = new ContentType(contentType, version);
        ctType.supportSyncAccount = true;
        ctCap.ctType = ctType;

        // output is always true, so ctCap.fieldLevel is always set and the null branch never runs.
        Boolean output = Boolean.valueOf(true);
        // Set output flag
        ctCap.fieldLevel = (!output.booleanValue() ? null : output);

        ctCap.setProperties(properties);

        ctCaps.addElement(ctCap);
        request.setCtCaps(ctCaps);

        return request;
    }

    /**
     * Loads the settings stored for the passed source config URI from persistent storage.
     */
    public static void loadSourceConfig(Context context, final String sourceConfigURI, final com.gallavio.syncml.spds.SourceConfig sourceConfig) {
        byte[] buff = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("orange_sdk_sync", Context.MODE_PRIVATE);
            // The key is the source config URI. If the key is absent, sourceConfig is left
            // untouched.
            String base64Buff = settings.getString(sourceConfigURI, null);
            if (base64Buff != null) {
                buff = com.gallavio.util.Base64Codec.decode(base64Buff);
            }
            if (buff != null) {
                if (SyncLog.isLoggable(2)) {
                    SyncLog.info("", "Data for accounts Found");
                }
                final ByteArrayInputStream bais = new ByteArrayInputStream(buff);
                DataInputStream dis = new DataInputStream(bais);
                sourceConfig.deserialize(dis);
                dis.close();
            }
        } catch (Exception ex) {
            SyncLog.error("", "Exception while initializating (reading) of SourceConfig ["
                    + sourceConfig.name + "] " + ex.toString());
        }
    }

    /**
     * Saves a source config where loadSourceConfig reads it back: Base64 under the source config
     * URI.
     */
    public static void saveSourceConfig(Context context, final String sourceConfigURI, final com.gallavio.syncml.spds.SourceConfig sourceConfig) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        sourceConfig.serialize(dos);
        dos.close();
        SharedPreferences settings = context.getSharedPreferences("orange_sdk_sync", Context.MODE_PRIVATE);
        settings.edit().putString(sourceConfigURI, com.gallavio.util.Base64Codec.encode(bytes.toByteArray())).commit();
    }

    /**
     * @return true if the passed packageName is installed on the device false otherwise
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // Throws NameNotFoundException when the package is absent, and that is the only way
            // this returns false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Inserts and removes a temporary raw contact to find out the account the device uses for local contacts
     * 
     * @param context
     *            The application context
     * @return The name and type of the default local account
     * @throws RemoteException
     *             Errors upon default phone account creation
     * @throws OperationApplicationException
     *             Errors upon default phone account creation
     */
    public static String[] getLocalAccountInfo(Context context) throws OperationApplicationException, RemoteException {
        // Creating a contact locally and deleting it immediately
        // this for finding out the location where the client default account is added
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // Null account type and name let the provider put the contact in its default local
        // account, which is read back below.
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        operationList.add(builder.build());
        long rawContactId = 0;
        Uri newContactUri = null;
        ContentProviderResult[] contentProviderResultArray = null;
        try {
            contentProviderResultArray = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } finally {
            // The batch list is cleared whether or not applyBatch throws, and an exception still
            // propagates to the caller.
            operationList.clear();
        }

        // The batch holds one insert, so the loop leaves that insert's URI and id.
        for (ContentProviderResult result : contentProviderResultArray) {
            newContactUri = result.uri;
            rawContactId = ContentUris.parseId(newContactUri);
        }

        Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
                ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(rawContactId) }, null);
        String accountType = "";
        String accountName = "";

        // If no row comes back, both values stay "" rather than null, so the null fallback below
        // is skipped.
        if (cursor.moveToFirst()) {
            if (!cursor.isAfterLast()) {
                accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
            }
        }

        // The temporary contact is removed before returning, whichever account it landed in.
        context.getContentResolver().delete(newContactUri, null, null);
        cursor.close();

        String[] info = new String[2];
        // The fallback applies only when both values are null. The manufacturer match is exact and
        // case-sensitive; any other manufacturer returns both entries as null.
        if (accountType == null && accountName == null) {

            // Known local accounts of devices that report a null account
            if (Build.MANUFACTURER.equals("Sony")) {
                // Here passing a Sony Device
                accountName = "Phone contacts";
                accountType = "com.sonyericsson.localcontacts";
            } else if (Build.MANUFACTURER.equals("Acer")) {
                // Here passing a Acer Device
                accountName = "Phone";
                accountType = "Local Phone Account";
            } else if (Build.MANUFACTURER.equals("Enspert")) {
                // Here passing a Enspert Device
                accountName = "Phone";
                accountType = "Local Phone Account";
            }

            info[0] = accountName;
            info[1] = accountType;

        } else {
            info[0] = accountName;
            info[1] = accountType;
        }

        return info;
    }

    /**
     * Same layout as buildVCardRequest but with only two columns and KEY/TYPE/MODE properties. The
     * item has no output flag, and the source's supportSyncAccount flag is not set.
     */
    public static DataStore buildMappingRequest(String uri, String contentType, String version) {
        DataStore request = new DataStore();

        SourceRef sourceRef = SourceRef.newInstance();
        sourceRef.setValue(uri);
        request.setSourceRef(sourceRef);

        ContentType rxPref = new ContentType();
        rxPref.setType(contentType);
        rxPref.setVersion(version);
        request.setRxPref(rxPref);

        ContentType txPref = new ContentType();
        txPref.setType(contentType);
        txPref.setVersion(version);
        request.setTxPref(txPref);

        request.displayName = uri;

        SyncCap syncCap = new SyncCap();
        Vector syncTypes = new Vector();
        syncTypes.addElement(SyncType.ONE_WAY_FROM_CLIENT);
        syncTypes.addElement(SyncType.REFRESH_FROM_CLIENT);
        syncCap.setSyncTypes(syncTypes);
        request.syncCap = syncCap;

        request.setMaxGuidSize(32);

        Vector properties = new Vector();
        properties.addElement(new Property("KEY", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("TYPE", new String[] {}, new PropParam[] {}));
        properties.addElement(new Property("MODE", new String[] { "1", "2" }, new PropParam[] {}));

        Vector ctCaps = new Vector();
        CTCap ctCap = new CTCap();
        ctCap.ctType = new ContentType(contentType, version);

        ctCap.setProperties(properties);

        ctCaps.addElement(ctCap);
        request.setCtCaps(ctCaps);

        return request;
    }

    /**
     * builds the Database Name para
     * 
     * @param name
     *            is the database name param
     * @return returns the database name.
     */
    public static String buildDatabaseName(String name) {
        // SyncConfig.accountName must be non-null and contain "@", or substring fails. Example:
        // "contacts" with "a.b-c@host" gives "contacts_a_b_c". "./" is replaced first so it
        // becomes one "_" instead of "_/".
        return (name + "_" + SyncConfig.accountName.substring(0, SyncConfig.accountName.indexOf("@"))).replace("./", "_").replace(".", "_").replace("-", "_");
    }

}
