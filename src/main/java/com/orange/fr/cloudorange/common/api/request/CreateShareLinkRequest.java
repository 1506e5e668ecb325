/*
 * Asks for a share link on the items given by the ids and types parameters, sent as a POST, and
 * maps the reply into a rename DTO through parseShareLink.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import com.orange.fr.cloudorange.common.dto.RenameDto;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.param.ContentDestinationParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class CreateShareLinkRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "createShareLink";
	}

	@Override
	protected String getPath()
	{
		return "MyCo/createShareLink";
	}

	@Override
	protected List<ContentDestinationParams> getRequiredParameters()
	{
		return Arrays.asList(ContentDestinationParams.ids, ContentDestinationParams.types);
	}

	@Override
	public boolean isJsonBody()
	{
		return false;
	}

	/** END REQUEST CONFIG **/

	public CreateShareLinkRequest() {
		super(true, HttpMethod.POST);
	}

	@Override
	protected Serializable parseJson(JSONObject jSonResponse)
	{
		return parseShareLink(jSonResponse);
	}

	/**
	 * Parse the shared element info into an object from the given JSON.
	 */
	@SneakyThrows
	protected RenameDto parseShareLink(JSONObject jSonResponse)
	{
		RenameDto rename = new RenameDto();

		// shareUrl is mandatory: getString throws JSONException when it is missing, and
		// @SneakyThrows lets it leave unchecked. The URL is kept in oldName, and only when
		// shareHashcode is present is the hash code stored in newName; otherwise newName is left
		// unset.
		rename.setOldName(jSonResponse.getString("shareUrl"));
		if (jSonResponse.has("shareHashcode"))
		{
			rename.setNewName(jSonResponse.getString("shareHashcode"));
		}

		return rename;
	}

}
