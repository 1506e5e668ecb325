/*
 * Holds the calendar sync preferences (auto sync, network mode and push token) and exchanges them
 * with the backend through SyndaService under preference type 2. setup must run first: it fills
 * SyncConfig with app, device and environment values and fetches a server key and an auth token.
 * load requires setup to have succeeded. It falls back to auto off, Wi-Fi only and an empty push
 * token on any error. save requires a prior load, fetches a push token if setAuto asked for one,
 * and posts the preferences as JSON.
 */
package com.orange.sync.fr.calendar;

import android.content.Context;

import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.prefs.CalendarPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.push.GcmRegistrar;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

import org.json.JSONObject;

public final class CalendarPrefImpl implements CalendarPref {

	private Context context;
	private String sessionCookie;
	private String authToken = "";
	/**
	 * These are call-order guards. ready comes from setup and loaded from load, and breaking the
	 * order makes load or save throw BadSequenceException.
	 */
	private boolean ready = false;
	private boolean loaded = false;
	/**
	 * Set by setAuto when auto sync is switched on without a push token. The next save consumes
	 * it.
	 */
	private boolean tokenRefreshPending = false;
	
	private NetworkMode networkMode = NetworkMode.ALL;
	private boolean autoSync = false;
		
	private String pushToken = "";
	private String pushAppId = null;
	private String deviceType = null;
	private String deviceLabel = null;
	/**
	 * Set when push registration yields no token, then passed to setPrefs on every later save of
	 * this instance.
	 */
	private boolean forceRefresh = false;

	@Override
	public boolean getAuto() {
		return autoSync;
	}

	@Override
	public NetworkMode getNetworkMode() {
		return networkMode;
	}

	@Override
	public ResultType load() throws BadSequenceException {

		boolean empty;
		
		// update device label
        final DeviceInfo deviceInfo = new DeviceInfo(context);
        // The label is refreshed before the ready check, so it changes even when load then throws.
        deviceLabel = DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel();
        
		if (!ready) {
			throw new BadSequenceException();
		}
		
		// loaded is set before the request, so save is allowed even after a failed load.
		loaded = true;

		try {
			
			final JSONObject jsonObject = SyndaService.getPrefs(2, sessionCookie, authToken, deviceInfo.getDeviceKey(), pushAppId);
			
            if (jsonObject.has("error"))
            {
            	final String status = jsonObject.getString("error");
            	
            	autoSync = false;
            	networkMode = NetworkMode.WIFI_ONLY;
            	pushToken = "";
            	
                // An "authentication_error" value maps to AUTHENTICATION_ERROR, and any other
                // error string maps to BACKEND_ERROR.
                return status.equals("authentication_error") ? ResultType.AUTHENTICATION_ERROR  :  ResultType.BACKEND_ERROR;
            }
            else
            {
            	autoSync = jsonObject.has("auto") ? jsonObject.getBoolean("auto") : false;
            	// For example, nm "WIFI_ONLY" gives WIFI_ONLY, nm "ALL" or any other string gives
            	// ALL, and a missing nm gives WIFI_ONLY.
            	networkMode = jsonObject.has("nm") ? (jsonObject.getString("nm").equals("WIFI_ONLY") ? NetworkMode.WIFI_ONLY : NetworkMode.ALL) : NetworkMode.WIFI_ONLY;
            	if (jsonObject.has("push_token")) {
            		pushToken = jsonObject.getString("push_token");
            	}
            	else {
            		pushToken = "";
            	}
            	
            	empty = jsonObject.has("empty") ? jsonObject.getBoolean("empty") : false;
            	
            	// A stored "empty": true gives EMPTY_PREF. A missing flag counts as false, which
            	// gives OK.
            	return empty ? ResultType.EMPTY_PREF : ResultType.OK;
            }		
                
		} catch (Exception e) {
			e.printStackTrace();
			autoSync = false;
        	networkMode = NetworkMode.WIFI_ONLY;
        	pushToken = "";
			return ResultType.BACKEND_ERROR;
		}
	}

	@Override
	public ResultType save() throws BadSequenceException {

		final DeviceInfo deviceInfo = new DeviceInfo(context);
		
		if (!ready || !loaded) {
			throw new BadSequenceException();
		}
		
		if (tokenRefreshPending) {
			String token = "";
			try {
				token = GcmRegistrar.register(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// The finally block runs whether registration succeeded or threw. An empty token
				// switches auto sync off and sets forceRefresh, and the pending flag is cleared
				// either way, so each request triggers one attempt.
				pushToken = token;
				if (pushToken.equals(""))
				{
					autoSync = false;
					forceRefresh = true;
				}
				tokenRefreshPending = false;
			}
		}
		
		// Values are concatenated in as they are, so a null deviceType is written as "null". An
		// example result is {"auto":true,...,"nm":...} with nm holding networkMode.toString().
		String json = "";
		json += "{";
                
        json += "\"auto\":" + String.valueOf(autoSync) + ",";
        
    	json += "\"push_devicelabel\":" + "\"" + deviceLabel + "\",";
    	json += "\"push_devicetype\":" + "\"" + deviceType + "\",";
    	json += "\"push_appid\":" + "\"" + pushAppId + "\",";
    	json += "\"push_token\":" + "\"" + pushToken + "\",";
        json += "\"nm\":" + "\"" + networkMode.toString() + "\"";
                
        json += "}"; 
                
        return SyndaService.setPrefs(2, this.sessionCookie, authToken, deviceInfo.getDeviceKey(), json, forceRefresh);	
	}

	@Override
	public void setAuto(boolean auto) {
		// Registration is deferred to save. Switching auto off leaves any existing token in place.
		if (auto && pushToken.equals(""))
			tokenRefreshPending = true;		
		
		autoSync = auto;
	}

	@Override
	public void setNetworkMode(NetworkMode mode) {
		networkMode = mode;
	}

	@Override
	public void setup(Environment environment, Context context, String appId,
			String appVersion, String sessionCookie, String gcmSenderId, int identityType) {
		
		this.context = context;
		this.pushAppId = appId;
		this.deviceType = "orange.sdk-android.native";
		this.sessionCookie = sessionCookie;
		
		// A null or empty gcmSenderId keeps the current SyncConfig.gcmSenderId.
		if (gcmSenderId != null && !gcmSenderId.isEmpty()) {
			SyncConfig.gcmSenderId = gcmSenderId;
		}
		
		final DeviceInfo deviceInfo = new DeviceInfo(context);
		
		SyncConfig.identityType = String.valueOf(identityType);
		SyncConfig.appId = appId;
		SyncConfig.appVersion = appVersion;
		SyncConfig.deviceId = deviceInfo.getDeviceId();
		SyncConfig.setEnvironment(environment);
		SyncConfig.serverKey = SyndaService.getUloEncrypted(this.sessionCookie);
        authToken = SyndaService.getPimKey(this.sessionCookie);
        // Both keys must be non-empty; otherwise load and save refuse to run.
        ready = !SyncConfig.serverKey.equals("") && !authToken.equals("");		
	}

}
