/*
 * Holds the auto-sync flag and the network mode for SMS sync, and keeps them in step with the
 * server. setup writes shared SyncConfig values and marks the object initialized only when a
 * server key comes back. load then fetches the preferences. save, allowed only after load, writes
 * them back as JSON. Any failure in load falls back to auto off and Wi-Fi only.
 */
package com.orange.sync.fr.xms;

import android.content.Context;

import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.extra.DeviceInfo;
import com.orange.sync.fr.prefs.SmsPref;
import com.orange.sync.fr.proxy.synda.SyndaService;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

import org.json.JSONObject;

public final class WebXmsPrefs implements SmsPref {
    /**
     * Before load the defaults are auto off and all networks, and the getters return these.
     */
    private boolean auto = false;
    private Context context;
    private boolean initialized = false;
    private boolean loaded = false;
    private NetworkMode networkMode = NetworkMode.ALL;
    /**
     * An empty token is sent with every service call, and nothing in this class changes it.
     */
    private String token = "";
    private String sessionCookie;

    @Override
    public final boolean getAuto() {
        return this.auto;
    }

    @Override
    public final NetworkMode getNetworkMode() {
        return this.networkMode;
    }

    @Override
    public final ResultType load() throws BadSequenceException {
        ResultType resultType;
        JSONObject prefs;
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        if (this.initialized) {
            // Set before the request, so save is allowed even after a load that failed.
            this.loaded = true;
            try {
                prefs = SyndaService.getPrefs(3, this.sessionCookie, this.token, deviceInfo.getClientId(), null);
                if (prefs.has("error")) {
                    this.auto = false;
                    this.networkMode = NetworkMode.WIFI_ONLY;
                    // Only the exact text authentication_error maps to AUTHENTICATION_ERROR; any
                    // other error value gives BACKEND_ERROR.
                    resultType = prefs.getString("error").equals("authentication_error") ? ResultType.AUTHENTICATION_ERROR : ResultType.BACKEND_ERROR;
                } else {
                    NetworkMode networkMode;
                    boolean auto;
                    if (prefs.has("auto")) {
                        auto = prefs.getBoolean("auto");
                    } else {
                        auto = false;
                    }
                    this.auto = auto;
                    // A missing nm means Wi-Fi only, while any nm other than WIFI_ONLY means all
                    // networks; for example {"nm":"ALL"} gives ALL and {} gives WIFI_ONLY.
                    if (prefs.has("nm")) {
                        if (prefs.getString("nm").equals("WIFI_ONLY")) {
                            networkMode = NetworkMode.WIFI_ONLY;
                        } else {
                            networkMode = NetworkMode.ALL;
                        }
                    } else {
                        networkMode = NetworkMode.WIFI_ONLY;
                    }
                    this.networkMode = networkMode;
                    // EMPTY_PREF needs an empty field that is true; the parsed values are applied
                    // in both cases.
                    resultType = (prefs.has("empty") && prefs.getBoolean("empty")) ? ResultType.EMPTY_PREF : ResultType.OK;
                }
            } catch (Exception e) {
                // Any exception, such as a null response or a field of the wrong JSON type, resets
                // to the same defaults as a server error.
                e.printStackTrace();
                this.auto = false;
                this.networkMode = NetworkMode.WIFI_ONLY;
                resultType = ResultType.BACKEND_ERROR;
            }
            return resultType;
        }
        // Calling load before a setup that produced a server key is a sequence error.
        throw new BadSequenceException();
    }

    @Override
    public final ResultType save() throws BadSequenceException {
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        if (!this.initialized || !this.loaded) {
            throw new BadSequenceException();
        }
        String clientId = deviceInfo.getClientId();
        // Builds, for example, {"auto":true,"nm":"WIFI_ONLY"}. nm holds networkMode.toString(),
        // and load treats any value other than WIFI_ONLY as ALL.
        String json = ((new StringBuilder().append("").append("{").toString() + "\"auto\":" + String.valueOf(this.auto) + ",") + "\"nm\":\"" + this.networkMode.toString() + "\"") + "}";
        return SyndaService.setPrefs(3, this.sessionCookie, this.token, clientId, json, false);
    }

    @Override
    public final void setAuto(boolean auto) {
        this.auto = auto;
    }

    @Override
    public final void setNetworkMode(NetworkMode networkMode) {
        this.networkMode = networkMode;
    }

    @Override
    public final void setup(Environment environment, Context context, String appId, String appVersion, String sessionCookie, String gcmSenderId, int identityType) {
        this.context = context;
        this.sessionCookie = sessionCookie;
        // The sender id is replaced only when a non-empty value is given.
        if (!(gcmSenderId == null || gcmSenderId.isEmpty())) {
            SyncConfig.gcmSenderId = gcmSenderId;
        }
        DeviceInfo deviceInfo = new DeviceInfo(context);
        // The identity type is stored as text in the shared config, which every other user of
        // SyncConfig sees.
        SyncConfig.identityType = String.valueOf(identityType);
        SyncConfig.appId = appId;
        SyncConfig.appVersion = appVersion;
        SyncConfig.deviceId = deviceInfo.getDeviceId();
        SyncConfig.setEnvironment(environment);
        SyncConfig.serverKey = SyndaService.getUloEncrypted(this.sessionCookie);
        // Usable only when a non-empty server key was obtained for the cookie; otherwise load
        // and save keep throwing.
        this.initialized = !SyncConfig.serverKey.equals("");
    }
}
