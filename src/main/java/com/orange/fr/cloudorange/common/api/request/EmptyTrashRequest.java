/*
 * Empties the trash with a GET that needs no parameters and reads the storage figures returned
 * afterwards into a QuotaSettingsDto via parseStorageInfo.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.List;

import com.orange.fr.cloudorange.common.dto.QuotaSettingsDto;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class EmptyTrashRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "emptyTrash";
	}

	@Override
	protected String getPath()
	{
		return "Cloud/emptyTrash";
	}

	@Override
	protected List<Enum<?>> getRequiredParameters()
	{
		return null;
	}

	@Override
	public boolean isJsonBody()
	{
		return false;
	}

	/** END REQUEST CONFIG **/

	@Override
	protected Serializable parseJson(JSONObject jSonResponse)
	{
		return parseStorageInfo(jSonResponse);
	}

	public EmptyTrashRequest() {
		super(true, HttpMethod.GET);
	}

	/**
	 * Parse the remaining space response into an object from the given JSON.
	 */
	@SneakyThrows
	protected QuotaSettingsDto parseStorageInfo(JSONObject jSonResponse)
	{
		QuotaSettingsDto quotaSettings = new QuotaSettingsDto();

		// Unlike the delete request, every key is read with a throwing getter, so a reply without
		// storageInformation or any of its three fields raises JSONException through
		// @SneakyThrows. maxSpace goes to limit, usedSpace to timestamp and the exceeded flag to
		// exceeded.
		JSONObject quotaSettingsJson = jSonResponse.getJSONObject("storageInformation");
		quotaSettings.setLimit(quotaSettingsJson.getLong("maxSpace"));
		quotaSettings.setTimestamp(quotaSettingsJson.getLong("usedSpace"));
		quotaSettings.setExceeded(quotaSettingsJson.getBoolean("isSpaceQuotaExceeded"));

		return quotaSettings;
	}

}
