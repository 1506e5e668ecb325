/*
 * Builds a hub context DTO from the "Hub/getContext" response. The base request calls parseJson,
 * which hands off to parseContext, and the request is sent with an id parameter and a non-JSON
 * body. The session id is read from the top level, and the hub fields come from an optional nested
 * "hubInfo" object.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.param.IdQueryParams;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GetContextRequest extends ParsedRequest {

    /**
     * Port used when "hubInfo" has no "portWan" key; the init requests also use it when they read
     * their hub entries.
     */
    static final int DEFAULT_PORT_WAN = 12345;

    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseContext(json);
    }

    @Override
    protected String getPath() {
        return "Hub/getContext";
    }

    @Override
    protected String getRequestName() {
        return "getContext";
    }

    @Override
    protected List<IdQueryParams> getRequiredParameters() {
        return Arrays.asList(new IdQueryParams[] {IdQueryParams.id});
    }

    protected HubInfosDto parseContext(JSONObject json) {
        HubInfosDto info = new HubInfosDto();

        info.setHubSessionId(json.optString("hubSessId"));

        JSONObject hubInfoObject = json.optJSONObject("hubInfo");

        // Without "hubInfo" the DTO holds only the session id; when a key is missing inside it,
        // the opt getters leave strings empty and integers at 0.
        if (hubInfoObject != null) {
            info.setHubId(hubInfoObject.optString("id"));
            info.setUpstreamBitrate(hubInfoObject.optInt("upstreamBitrate"));
            info.setUrl(hubInfoObject.optString("url"));
            info.setContentService(hubInfoObject.optString("contentService"));
            info.setPortWan(hubInfoObject.optInt("portWan", DEFAULT_PORT_WAN));
        }

        return info;
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

}
