/*
 * Builds a UserInformationsDto from the "MyCo/getUserInformation" response, which needs no request
 * parameters. Both the "userInformation" and "storageInformation" objects are required. Only the
 * user id is optional, and any other missing key throws out of parseUserInformation through
 * @SneakyThrows.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.dto.UserInformationsDto;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class GetUserInformationRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseUserInformation(json);
    }

    @SneakyThrows
    protected UserInformationsDto parseUserInformation(JSONObject json) {
        UserInformationsDto usr = new UserInformationsDto();
        // id
        if (json.getJSONObject("userInformation").has("id")) {
            // The id is set only when the key exists; otherwise the DTO keeps its default id.
            usr.setId(json.getJSONObject("userInformation").getLong("id"));
        }
        // email
        usr.setEmail(json.getJSONObject("userInformation").getString("email"));
        // maxSpace
        usr.setMaxSpace(json.getJSONObject("storageInformation").getLong("maxSpace"));
        // usedSpace
        usr.setUsedSpace(json.getJSONObject("storageInformation").getLong("usedSpace"));
        // Unlike the id, this flag and the email, maxSpace and usedSpace values have no presence
        // check, so the response must always include them.
        usr.setSpaceQuotaExceeded(json.getJSONObject("storageInformation").getBoolean("isSpaceQuotaExceeded"));
        return usr;
    }

    @Override
    protected String getPath() {
        return "MyCo/getUserInformation";
    }

    @Override
    protected String getRequestName() {
        return "getUserInformation";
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
