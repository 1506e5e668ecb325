/*
 * Deletes contents by id, with a definitively flag, as a POST with a JSON body, and folds the
 * reply into a DeleteContentDto. parseDeleteResult reads three optional parts of the reply
 * independently: the storage figures, the per-item errors and the list of deleted ids.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.orange.fr.cloudorange.common.dto.DeleteContentDto;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DeleteSearchContentsRequest extends this class and reuses its HTTP method, body format and reply
 * parsing.
 */
public class DeleteContentsRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "deleteContents";
	}

	@Override
	protected String getPath()
	{
		return "Cloud/deleteContents";
	}

	@Override
	protected List<ContentDeleteParams> getRequiredParameters()
	{
		return Arrays.asList(ContentDeleteParams.contentIds, ContentDeleteParams.definitively);
	}

	@Override
	public boolean isJsonBody()
	{
		return true;
	}

	@Override
	protected String getContentType()
	{
		return "application/json";
	}

	/** END REQUEST CONFIG **/

	public DeleteContentsRequest() {
		super(true, HttpMethod.POST);
	}

	@Override
	protected Serializable parseJson(JSONObject jSonResponse)
	{
		return parseDeleteResult(jSonResponse);
	}

	/**
	 * Compute the response.
	 */
	@SneakyThrows
	protected DeleteContentDto parseDeleteResult(JSONObject jSonResponse)
	{
		DeleteContentDto deleteContentResult = new DeleteContentDto();
		if (jSonResponse.has("storageInformation"))
		{
			JSONObject jSonQuotaData = jSonResponse.getJSONObject("storageInformation");
			// optLong and optBoolean fall back to 0 and false, so missing quota fields inside
			// storageInformation do not throw.
			deleteContentResult.setMaxSpace(jSonQuotaData.optLong("maxSpace"));
			deleteContentResult.setUsedSpace(jSonQuotaData.optLong("usedSpace"));
			deleteContentResult.setSpaceQuotaExceeded(jSonQuotaData.optBoolean("isSpaceQuotaExceeded"));
		}

		if (jSonResponse.has("errors") && jSonResponse.getString("errors") != "null")
		{
			JSONArray jSonError = jSonResponse.getJSONArray("errors");
			for (int i = 0; i < jSonError.length(); i++)
			{
				// Every error entry must be a JSON object; only those carrying contentId add that
				// id to the result, and the others are ignored.
				JSONObject jSonErrorId = jSonError.getJSONObject(i);
				if (jSonErrorId.has("contentId"))
				{
					deleteContentResult.addItemId(jSonErrorId.getString("contentId"));
				}
			}
		}

		if (jSonResponse.has("deletedContentIds"))
		{
			JSONArray deletedIdsJson = jSonResponse.getJSONArray("deletedContentIds");
			List<String> deletedIdsList = new ArrayList<>();
			if (deletedIdsJson != null)
			{
				for (int i = 0; i < deletedIdsJson.length(); i++)
				{
					// Each entry is converted with toString, so numeric ids become strings, e.g.
					// [12,"a"] gives ["12","a"]; the list is stored through setSkippedIds even
					// when it is empty.
					deletedIdsList.add(deletedIdsJson.get(i).toString());
				}
			}
			deleteContentResult.setSkippedIds(deletedIdsList);
		}

		return deleteContentResult;
	}

}
