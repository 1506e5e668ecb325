/*
 * Creates a share of the given contents for a universe, name and recipients, posting the
 * parameters as a JSON body, and reduces the reply to a single Boolean. parseShareResult reports
 * success only when the reply lists no notification errors and no add failures.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.ShareCreateParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class CreateShareRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "createShare";
	}

	@Override
	protected String getPath()
	{
		return "Cloud/createShare";
	}

	@Override
	protected List<ShareCreateParams> getRequiredParameters()
	{
		return Arrays.asList(ShareCreateParams.contentIds, ShareCreateParams.universe, ShareCreateParams.name,
				ShareCreateParams.recipients);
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

	public CreateShareRequest() {
		super(true, HttpMethod.POST);
	}

	@Override
	protected Serializable parseJson(JSONObject jSonResponse)
	{
		return parseShareResult(jSonResponse);
	}

	/**
	 * Compute the response.
	 */
	@SneakyThrows
	protected Boolean parseShareResult(JSONObject jSonResponse)
	{
		// Each check runs only while no error has been found, so the second key is skipped once
		// the first array is non-empty. A key that is absent or holds JSON null counts as no
		// error, while a value that is not an array makes getJSONArray throw. Example:
		// {"notificationError":[],"addFailure":[{}]} gives errorsFound true and a result of false.
		boolean errorsFound = false;
		if (!errorsFound && jSonResponse.has("notificationError") &&
				jSonResponse.get("notificationError") != null && !jSonResponse.get("notificationError").equals(JSONObject.NULL))
		{
			errorsFound = jSonResponse.getJSONArray("notificationError").length() > 0;
		}
		if (!errorsFound && jSonResponse.has("addFailure") &&
				jSonResponse.get("addFailure") != null && !jSonResponse.get("addFailure").equals(JSONObject.NULL))
		{
			errorsFound = jSonResponse.getJSONArray("addFailure").length() > 0;
		}
		return !errorsFound;
	}

}
