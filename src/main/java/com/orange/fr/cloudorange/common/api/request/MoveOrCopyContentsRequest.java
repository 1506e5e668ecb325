/*
 * Moves or copies contents into a target folder, posting ids, target and origin as a JSON body,
 * and summarizes the per-item errors in the reply as counts by StorageErrorType. parseErrorCounts
 * splits failures into those with code 1020 and all others.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.http.StorageErrorType;
import com.orange.fr.cloudorange.common.h.param.ContentActionParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP request.
 */
public class MoveOrCopyContentsRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "moveOrCopyContents";
	}

	@Override
	protected String getPath()
	{
		return "Cloud/moveOrCopyContents";
	}

	@Override
	protected List<ContentActionParams> getRequiredParameters()
	{
		return Arrays.asList(ContentActionParams.contentIds, ContentActionParams.targetFolderId,
				ContentActionParams.origin);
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

	public MoveOrCopyContentsRequest() {
		super(true, HttpMethod.POST);
	}

	@Override
	protected Serializable parseJson(JSONObject jSonResponse)
	{
		return parseErrorCounts(jSonResponse);
	}

	/**
	 * Parse the errors by codes into objects from the given JSON.
	 */
	@SneakyThrows
	protected HashMap<StorageErrorType, Integer> parseErrorCounts(JSONObject jSonResponse)
	{
		HashMap<StorageErrorType, Integer> errorCount = new HashMap<>();
		if (jSonResponse.has("errors"))
		{
			JSONArray errorsList = jSonResponse.getJSONArray("errors");
			int nb1020 = 0;
			int nbOthers = 0;
			if (errorsList != null && errorsList.length() > 0)
			{
				for (int i = 0; i < errorsList.length(); i++)
				{
					JSONObject error = errorsList.getJSONObject(i);
					// Each error must hold an errorStatus object with a string code, or the
					// getters throw; the code is compared as text.
					if ("1020".equals(error.getJSONObject("errorStatus").getString("code")))
					{
						nb1020++;
					} else
					{
						nbOthers++;
					}
				}
			}
			// Zero counts are left out, so the map is empty when there is no errors key or the
			// array is empty. Example: codes 1020, 1020 and 500 give {NO_SPACE_LEFT=2, OTHER=1}.
			if (nb1020 > 0)
			{
				errorCount.put(StorageErrorType.NO_SPACE_LEFT, nb1020);
			}
			if (nbOthers > 0)
			{
				errorCount.put(StorageErrorType.OTHER, nbOthers);
			}
		}
		return errorCount;
	}

}
