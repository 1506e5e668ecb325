/*
 * Sends the "CrossServices/initMobileLight" call and parses its response into MigrationSettings:
 * storage service information, the first hub's details and the migration status. The constructor
 * turns off retries and adds device headers before the request is sent, and parseJson then hands
 * off to parseInitMobileLight. It repeats parts of the InitMobileRequest parse but leaves out the
 * account fields.
 */
package com.orange.fr.cloudorange.common.api.request;

import android.os.Build;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.dto.DucsInfo;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.dto.MigrationSettings;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitMobileLightRequest extends ParsedRequest {
    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseInitMobileLight(json);
    }

    public InitMobileLightRequest() {
        // The headers send "manufacturer_model" as the origin and a device type chosen by
        // DeviceInfo.isSmartphone(): MOBILE_ANDROID for smartphones, TAB_ANDROID otherwise.
        retryEnabled = false;
        setHeader("originDevice", Build.MANUFACTURER+"_"+Build.MODEL);
        setHeader("deviceType", DeviceInfo.isSmartphone() ? "MOBILE_ANDROID" : "TAB_ANDROID");
    }

    @SneakyThrows
    protected MigrationSettings parseInitMobileLight(JSONObject json) {
        MigrationSettings settings = new MigrationSettings();

        // --------- ducsInformation
        if (json.has("ducsInformation")) {
            // A full "ducsInformation" object takes priority. Otherwise a lone "fsecureToken"
            // gives a DucsInfo with only the token and null DNS and bucket values, and with
            // neither key no DucsInfo is set.
            JSONObject ducsInformation = json.getJSONObject("ducsInformation");
            String ducsToken = ducsInformation.getString("ducsToken");
            String ducsTranscodedDns = ducsInformation.getString("ducsTranscodedDns");
            String ducsStreamingDns = ducsInformation.getString("ducsStreamingDns");
            String bucketId = ducsInformation.getString("bucketId");

            settings.setDucsInfo(new DucsInfo(ducsToken, ducsTranscodedDns, ducsStreamingDns, bucketId));
        } else if (json.has("fsecureToken")) {
            String ducsToken = json.getString("fsecureToken");
            settings.setDucsInfo(new DucsInfo(ducsToken, null, null, null));
        }

        // --------- hubInfos
        if (json.has("hubInfos")) {
            JSONArray hubInfos = json.getJSONArray("hubInfos");
            HubInfosDto hubInfo = null;

            // Only the first hub is used
            for (int i = 0; i < hubInfos.length(); i++) {
                // The body always reads index 0 and then breaks, so it runs at most once; an empty
                // array leaves hubInfo null, and null is stored.
                JSONObject hubInfoObject = hubInfos.getJSONObject(0);

                hubInfo = new HubInfosDto();
                hubInfo.setHubId(hubInfoObject.optString("id"));
                hubInfo.setUpstreamBitrate(hubInfoObject.optInt("upstreamBitrate"));
                hubInfo.setUrl(hubInfoObject.optString("url"));
                hubInfo.setContentService(hubInfoObject.optString("contentService"));
                hubInfo.setPortWan(hubInfoObject.optInt("portWan", GetContextRequest.DEFAULT_PORT_WAN));

                break;
            }

            settings.setHubInfos(hubInfo);
        }

        // --------- migration status
        settings.setMigrationStatusFromCode(json.getString("userMigrationStatus"));

        // The migration status just above is required: getString throws when it is absent, so no
        // settings are returned.
        return settings;
    }

    @Override
    protected String getPath() {
        return "CrossServices/initMobileLight";
    }

    @Override
    protected String getRequestName() {
        return "initMobileLight";
    }

    @Override
    protected List<Enum<?>> getRequiredParameters() {
        return null;
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

}
