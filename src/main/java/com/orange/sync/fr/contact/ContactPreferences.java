package com.orange.sync.fr.contact;

import android.accounts.Account;
import android.content.Context;

import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.prefs.ContactPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.push.GcmRegistrar;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user contact preferences, loaded from and saved to the backend.
 *
 */
public final class ContactPreferences implements ContactPref
{
 private Context context;
 private boolean initialized = false;
 private boolean loaded = false;
 private String  pimKey = "";

 private ArrayList thirdPartyAccounts;
 private NetworkMode networkMode = NetworkMode.ALL;
 private boolean autoSync = false;
 private boolean phoneSync = false;
 private boolean orangeSync = false;
 private boolean phoneImport = false;
 private String sessionCookie;
 private String appId = null;
 private String pushToken = "";
 private String pushDeviceType = null;
 private String pushDeviceLabel = null;
 private boolean pushTokenRequested = false;
 private boolean pushPending = false;

 /**
  * Each element must be an object with string fields "k" (account name) and "t" (account type).
  * Any failure here propagates to load, which treats it as a backend error. A null array gives an
  * empty list.
  */
 private static ArrayList parseThirdPartyAccounts (JSONArray accounts) throws JSONException
 {
  ArrayList array = new ArrayList();

  if (accounts != null)
  {
   for (int n = 0; n < accounts.length(); n++)
   {
    JSONObject element = accounts.optJSONObject (n);

    Account account = new Account (element.getString ("k"), element.getString ("t")) ;

    array.add (account);
   }
  }

  return array;
 }

 /**
  * Retrieves the auto property.
  */
 @Override
 public final boolean getAuto()
 {
  return autoSync;
 }

 /**
  * Sets the auto property.
  */
 @Override
 public final void setAuto (boolean value)
 {
  // Enabling auto without a push token only marks registration as pending, and save performs it.
  // Disabling auto does not clear the pending flag; only save does.
  if ((value)
   && (pushToken.equals(""))
   )
  {
   pushPending = true;
  }

  autoSync = value;
 }

 /**
  * Retrieves the network mode property.
  */
 @Override
 public final NetworkMode getNetworkMode()
 {
  return networkMode;
 }

 /**
  * Sets the network mode property.
  */
 @Override
 public final void setNetworkMode (NetworkMode value)
 {
  networkMode = value;
 }

 /**
  * Retrieves the orange sync property.
  */
 @Override
 public final boolean getOrangeSync()
 {
  return orangeSync;
 }

 /**
  * Sets the orange sync property.
  */
 @Override
 public final void setOrangeSync (boolean value)
 {
  orangeSync = value;
 }

 /**
  * Retrieves the phone import property.
  */
 @Override
 public final boolean getPhoneImport()
 {
  return phoneImport;
 }

 /**
  * Sets the phone import property.
  */
 @Override
 public final void setPhoneImport (boolean value)
 {
  phoneImport = value;
 }

 /**
  * Retrieves the phone sync property.
  */
 @Override
 public final boolean getPhoneSync()
 {
  return phoneSync;
 }

 /**
  * Sets the phone sync property.
  */
 @Override
 public final void setPhoneSync (boolean value)
 {
  phoneSync = value;
 }

 /**
  * Retrieves the third party accounts property.
  */
 @Override
 public final ArrayList getThirdPartyAccounts()
 {
  return thirdPartyAccounts;
 }

 /**
  * Sets the third party accounts property.
  */
 @Override
 public final void setThirdPartyAccounts (ArrayList value)
 {
  thirdPartyAccounts = value;
 }

 /**
  * Loads the preferences from the backend.
  *
  * @return The result type of the operation. Possible values are:<br>
  * <ul>
  * <li>{@link com.orange.sync.fr.types.ResultType#OK ResultType.OK}
  * <li>{@link com.orange.sync.fr.types.ResultType#EMPTY_PREF ResultType.EMPTY_PREF}
  * <li>{@link com.orange.sync.fr.types.ResultType#BACKEND_ERROR ResultType.BACKEND_ERROR}
  * <li>{@link com.orange.sync.fr.types.ResultType#AUTHENTICATION_ERROR ResultType.AUTHENTICATION_ERROR}
  * </ul>
  * @throws BadSequenceException if {@link #setup setup} did not succeed first.
  */
 @Override
 public final ResultType load() throws BadSequenceException
 {
  DeviceInfo deviceInfo = new DeviceInfo (context);
  // Built here but sent only by save, which also requires load to have run.
  pushDeviceLabel= DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel();
  if (!initialized)
  {
   throw new BadSequenceException();
  }
  
  ResultType result = ResultType.OK;
  // Set before the request, so save is allowed after a failed load and then sends the fallback
  // values.
  loaded = true;
  try
  {
   JSONObject jsonObject = SyndaService.getPrefs (1, sessionCookie, pimKey, deviceInfo.getDeviceKey(), appId);
   // An "error" answer and any thrown exception apply the same fallback values. Only the result
   // differs: "authentication_error" gives AUTHENTICATION_ERROR and anything else gives
   // BACKEND_ERROR.
   if(jsonObject.has("error")){
    // default values when the backend answers with an error
    autoSync = false;
    networkMode = NetworkMode.WIFI_ONLY;
    phoneImport = false;
    phoneSync = true;
    orangeSync = true;
    pushToken = "";
    thirdPartyAccounts = new ArrayList();
    if (jsonObject.getString("error").equals("authentication_error")){
      result = ResultType.AUTHENTICATION_ERROR;
    } else {
      result = ResultType.BACKEND_ERROR;
    }
   } else {
    autoSync = jsonObject.has ("auto") ? jsonObject.getBoolean ("auto") : false;
    // Any "nm" other than "WIFI_ONLY" means ALL, while a missing "nm" means WIFI_ONLY. This
    // differs from the field's initial ALL.
    networkMode = (jsonObject.has ("nm")) && !jsonObject.getString ("nm").equals ("WIFI_ONLY") ? NetworkMode.ALL : NetworkMode.WIFI_ONLY;
    phoneImport = jsonObject.has ("pimp") ? jsonObject.getBoolean ("pimp") : false;
    phoneSync = jsonObject.has ("st") ? jsonObject.getBoolean ("st") : false;
    orangeSync = jsonObject.has ("so") ? jsonObject.getBoolean ("so") : false;
    pushToken = jsonObject.has ("push_token") ? jsonObject.getString ("push_token") : "";
    thirdPartyAccounts = jsonObject.has ("tpa") ? parseThirdPartyAccounts (jsonObject.optJSONArray ("tpa")) : new ArrayList();
    // EMPTY_PREF still keeps the values read above.
    if (jsonObject.has("empty") && jsonObject.getBoolean("empty")){
     result = ResultType.EMPTY_PREF;  
    } 
   } 
  }
  catch (Exception e)
  {
   e.printStackTrace();
   // default values when loading fails
   autoSync = false;
   networkMode = NetworkMode.WIFI_ONLY;
   phoneImport = false;
   phoneSync = true;
   orangeSync = true;
   pushToken = "";
   thirdPartyAccounts = new ArrayList();
   result = ResultType.BACKEND_ERROR;
  }
  return result;
 }

 /**
  * Saves the preferences to the backend.
  * @return The result type of the operation.
  * @throws BadSequenceException if {@link #setup setup} and {@link #load load} are not called first.
  */
 @Override
 public final ResultType save() throws BadSequenceException
 {
  DeviceInfo deviceInfo = new DeviceInfo (context);
  if ((!initialized) || (!loaded))
  {
   throw new BadSequenceException();
  }
 
  // a push token is needed for the auto mode; without one the auto mode is turned off
  if (pushPending == true){
   try{
    pushToken = GcmRegistrar.register(context);
   }
   catch (Exception e){
    e.printStackTrace();
    pushToken = "";
   }
   finally {
    // An empty token and a failed registration end the same way: auto is turned off, and
    // pushTokenRequested is passed on to setPrefs.
    if (pushToken.equals(""))
    {
     autoSync = false;
     pushTokenRequested = true;
    }
    pushPending = false;    
   }
  }
 
  // The label and account fields go through JSONObject.quote. pushDeviceType, appId, pushToken and
  // the network mode are placed between quotes as they are, so they must contain no quote or
  // backslash for the text to stay valid JSON.
  String json = "";
  json += "{";
  json += "\"auto\":" + String.valueOf(autoSync) + ",";
  json += "\"push_devicelabel\":" + JSONObject.quote(String.valueOf(pushDeviceLabel)) + ",";
  json += "\"push_devicetype\":\"" + pushDeviceType + "\",";
  json += "\"push_appid\":\"" + appId + "\",";
  json += "\"push_token\":\"" + pushToken + "\",";
  json += "\"pimp\":" + String.valueOf(phoneImport) + ",";
  json += "\"st\":" + String.valueOf(phoneSync) + ",";
  json += "\"so\":" + String.valueOf(orangeSync) + ",";
  json += "\"nm\":\"" + networkMode.toString() + "\",";
  json += "\"tpa\":[";
  // A null list is sent as an empty "tpa":[].
  if (thirdPartyAccounts != null)
  {
   for (int n = 0; n < thirdPartyAccounts.size(); n++)
   {
    json += "{\"t\":" + JSONObject.quote(String.valueOf(((Account)thirdPartyAccounts.get (n)).type)) + ",\"k\":" + JSONObject.quote(String.valueOf(((Account)thirdPartyAccounts.get (n)).name)) + "}";
    // Commas go only between elements, never after the last one.
    if (n != thirdPartyAccounts.size()-1)
    {
     json += ",";
    }
   } 
  }
  json += "]";
  json += "}";
  
  return SyndaService.setPrefs(1, sessionCookie, pimKey, deviceInfo.getDeviceKey(), json, pushTokenRequested);
 }

 /**
  * Sets up the environment, the application and the user of the preferences.
  *
  * @param environment The backend environment.
  * @param context The application context.
  * @param appId The client application identifier.
  * @param appVersion The client application version.
  * @param sessionCookie The session cookie the backend requests carry.
  * @param gcmSenderId The GCM sender id, kept unchanged when null or empty.
  * @param identityType The user's identity type, sent with each request.
  */
 @Override
 public final void setup (
  Environment environment,
  Context context,
  String appId,
  String appVersion,
  String sessionCookie,
  String gcmSenderId,
  int identityType)
 {
  this.context = context;
  this.sessionCookie = sessionCookie; // needed later in load and save
  this.appId = appId;
  this.pushDeviceType = "orange.sdk-android.native";
  // Sender id setting
  if (gcmSenderId != null && !gcmSenderId.isEmpty()){
   SyncConfig.gcmSenderId = gcmSenderId;  
  }
  DeviceInfo deviceInfo = new DeviceInfo (context);
  // Configuration settings
  SyncConfig.identityType = String.valueOf(identityType);
  SyncConfig.appId = appId;
  SyncConfig.appVersion = appVersion;
  SyncConfig.deviceId = deviceInfo.getDeviceId();
  SyncConfig.setEnvironment(environment);
  SyncConfig.serverKey = SyndaService.getUloEncrypted(this.sessionCookie);
  
  pimKey = SyndaService.getPimKey(this.sessionCookie);
  // Initialized only when both keys are non-empty. Otherwise load and save throw
  // BadSequenceException until a later setup succeeds.
  initialized = (!SyncConfig.serverKey.equals("") && !pimKey.equals(""));
 }
}
