/*
 * Describes a folder-creation call to the mediation service and turns its JSON reply into a pair
 * DTO. Only the name parameter is listed as required, the body is not sent as JSON, and parseJson
 * hands the reply straight to parseFolder.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import com.orange.fr.cloudorange.common.dto.PathPairDto;
import com.orange.fr.cloudorange.common.h.param.NameOrIdParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class CreateFolderRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "createFolder";
	}

	@Override
	protected String getPath()
	{
		return "MyCo/createFolder";
	}

	@Override
	protected List<NameOrIdParams> getRequiredParameters()
	{
		return Arrays.asList(NameOrIdParams.name);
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
		return parseFolder(jSonResponse);
	}

	/**
	 * Parse the new folder info into an object from the given JSON.
	 */
	protected PathPairDto parseFolder(JSONObject jsonResponse)
	{
		PathPairDto folder = new PathPairDto();

		// Both keys are read with optString and a null fallback, so a reply lacking folderId or
		// folderName leaves that side null instead of throwing; the id goes into source and the
		// name into destination.
		folder.setSource(jsonResponse.optString("folderId", null));
		folder.setDestination(jsonResponse.optString("folderName", null));

		return folder;
	}

}
