/*
 * Requests the storage figures with no required parameters and maps the top-level reply fields
 * into a ProgressInfo through parseStorageSummary.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.List;

import com.orange.fr.cloudorange.common.dto.ProgressInfo;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class GetStorageInformationRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "getStorageInformation";
	}

	@Override
	protected String getPath()
	{
		return "Cloud/getStorageInformation";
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
		return parseStorageSummary(jSonResponse);
	}

	/**
	 * Parse the quota and remaining space response into an object from the given JSON.
	 */
	@SneakyThrows
	protected ProgressInfo parseStorageSummary(JSONObject jSonResponse)
	{
		ProgressInfo storageInfo = new ProgressInfo();

		// maxSpace becomes the total, usedSpace the processed amount and isSpaceQuotaExceeded the
		// completed flag; each key is read with a throwing getter, so any missing field surfaces
		// as JSONException via @SneakyThrows.
		storageInfo.setTotal(jSonResponse.getLong("maxSpace"));
		storageInfo.setProcessed(jSonResponse.getLong("usedSpace"));
		storageInfo.setCompleted(jSonResponse.getBoolean("isSpaceQuotaExceeded"));

		return storageInfo;
	}

}
