package com.orange.sync.fr.proxy.synda;

import android.accounts.Account;

import com.orange.sync.fr.conf.SyncConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this Class is used to parse the response of some Synda server request and to initialize the entity parameter of POST requests
 */
public final class SyndaJsonParser {

    /**
     * Gets the third party accounts from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the third party account list contained in the response
     */
    public static ArrayList getThirdPartyAccounts(final HttpResponse response) {
        ArrayList listTpa = new ArrayList();
        Account tpa;
        JSONObject jsonObj;
        JSONArray tpaArray;

        try {
            jsonObj = toJsonObject(response);

            tpaArray = jsonObj.optJSONArray("tpa");

            if (tpaArray != null){
                // A malformed entry or a non-object item ends the loop through the outer catch,
                // and the accounts added before it are still returned.
                for (int i=0; i < tpaArray.length(); i++) {
                    JSONObject jsonTpa = tpaArray.optJSONObject(i);
                    // "k" becomes the account name and "t" the account type.
                    tpa = new Account(jsonTpa.getString("k"), jsonTpa.getString("t"));
                    listTpa.add(tpa);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return listTpa;
    }

    /**
     * Create the POST request sending the pref settings of the user
     *
     * @param dataType 1 for Contact / 2 for Calendar / 3 for SMS
     * @param deviceId the id of this device, under which the server files the prefs
     * @param params the pref settings
     * @return the HttpPost POST request initialized with the parameters
     */
    public static HttpPost createPrefsPost(final int dataType, final String deviceId, final String params) {
        HttpPost request = null;

        switch(dataType) {
            case 1:
                request = new HttpPost(SyncConfig.baseUrl + "/syncml/ext/contact/pref/" + deviceId);
                break;

            case 2:
                request = new HttpPost(SyncConfig.baseUrl + "/syncml/ext/calendar/pref/" + deviceId);
                break;

            case 3:
                request = new HttpPost(SyncConfig.baseUrl + "/syncml/ext/sms/pref/" + deviceId);
                break;

            default:
                break;
        }

        try {
            // params must be non-null. The body is sent as UTF-8 JSON.
            StringEntity postParams = new StringEntity(params.toString(), "UTF-8");
            postParams.setContentType("application/json");
            request.setEntity(postParams);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Get the haspb entry from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the value of the haspb entry
     */
    public static boolean parseHasPhoneBackup(final HttpResponse response) {
        boolean bHasPhoneBackup = false;
        JSONObject jsonObj;

        try {
            jsonObj = toJsonObject(response);
            bHasPhoneBackup = jsonObj.getBoolean("haspb");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bHasPhoneBackup;
    }

    /**
     * Get the whitelist entries from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the value of the whitelist entries
     */
    public static ArrayList parseWhitelist(final HttpResponse response) {
        ArrayList listWhitelist = new ArrayList();
        JSONObject jsonObj;
        JSONArray whitelistArray;

        try {
            jsonObj = toJsonObject(response);

            whitelistArray = jsonObj.optJSONArray("whitelist");

            if (whitelistArray != null){
                // A non-string item ends the loop, and the entries read before it are kept.
                for (int i=0; i < whitelistArray.length(); i++) {
                    listWhitelist.add(whitelistArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listWhitelist;
    }

    /**
     * Get the maxdev entry from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the value of the maxdev entry
     */
    public static boolean parseMaxDev(final HttpResponse response) {
        boolean bMaxDev = false;
        JSONObject jsonObj;

        try {
            jsonObj = toJsonObject(response);
            bMaxDev = jsonObj.getBoolean("maxdev");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bMaxDev;
    }

    /**
     * Get the lock entry from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the value of the lock entry
     */
    public static boolean[] parseLock(final HttpResponse response) {
        // Defaults match the service's failure value {true, false}. If "lock" is read but
        // "firstsync" is missing, the result is {lock, false}.
        boolean bLock = true;
        boolean bFirstSync = false;
        JSONObject jsonObj;

        try {
            jsonObj = toJsonObject(response);
            bLock = jsonObj.getBoolean("lock");
            bFirstSync = jsonObj.getBoolean("firstsync");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new boolean[]{bLock, bFirstSync};
    }

    /**
     * This function is used to consume the current HTTPResponse
     *
     * @param response the HTTPResponse
     * @return always false
     */
    public static boolean consumeResponse(final HttpResponse response) {
        try {
            // Called only to drain the body; the parsed object is discarded and the return value
            // is always false.
            toJsonObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Return the token string from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the token string contained in the HTTPResponse
     */
    public static String parsePimKey(final HttpResponse response) {
        JSONObject jsonObj;
        String sPimKey = "";

        try {
            jsonObj = toJsonObject(response);
            // Returns "" when the key is absent or the body fails to parse.
            sPimKey = jsonObj.getString("pimrestkey");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sPimKey;
    }

    /**
     * Return the serverKey string from a HTTPResponse
     *
     * @param response the HTTPResponse
     * @return the serverKey string contained in the HTTPResponse
     */
    public static String parseUloEncrypted(final HttpResponse response) {
        JSONObject jsonObj;
        String sUloEncrypted = "";

        try {
            jsonObj = toJsonObject(response);
            sUloEncrypted = jsonObj.getString("syn_ec");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sUloEncrypted;
    }

    /**
     * Parse a HTTPResponse and create a JSON object from it, and then return it
     *
     * @param response the HTTPResponse to parse
     * @return returns a JSON Object parsed from the response, or null for an empty body
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject toJsonObject(final HttpResponse response) throws IOException, JSONException {
        JSONObject jsonObj = null;
        String sResponse = EntityUtils.toString(response.getEntity()).trim();

        // Releases the entity after it has been read into a string; the body cannot be read again
        // afterwards.
        response.getEntity().consumeContent();

        // An empty or whitespace-only body returns null, so callers that dereference the result
        // fail into their own catch blocks.
        if (sResponse != null && sResponse.isEmpty()) {
            jsonObj = null;
        } else {
            try {
                jsonObj = new JSONObject(sResponse);
            } catch (Exception e) {
                // A non-JSON body is wrapped under "error" so callers can test has("error"). The
                // raw text is stored as a plain string value.
                jsonObj = new JSONObject();
                jsonObj.put("error", sResponse);
            }

        }

        return jsonObj;
    }
}
