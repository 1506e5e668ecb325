/*
 * Sends a sync report as a POST body to the mediation URL taken from the app's string resources,
 * without requiring a session. The constructor serializes the report once, through
 * validateRequiredParameters, and stores the text with setJsonBody; the reply is passed to
 * parseReport, which yields null.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.StorageInfoDto;
import com.orange.fr.cloudorange.common.dto.report.SyncReport;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * HTTP request.
 */
public class CreateReportRequest extends ParsedRequest
{

	/** BEGIN REQUEST CONFIG **/

	@Override
	protected String getRequestName()
	{
		return "createReport";
	}

	@Override
	protected String getPath()
	{
		return "CrossServices/createReport";
	}

	@Override
	protected List<Object> getRequiredParameters()
	{
		return null;
	}

	@Override
	public boolean isJsonBody()
	{
		return false;
	}

	/** END REQUEST CONFIG **/

	/** Start Report **/
	private SyncReport reportData;

	@Override
	protected String getContentType()
	{
		return "application/json";
	}

	@Override
	protected boolean isSessionRequired()
	{
		return false;
	}

	/**
	 * Despite its name this only serializes reportData to JSON text; it runs inside the
	 * constructor, so a null report throws a NullPointerException there.
	 */
	private String validateRequiredParameters(){
		return reportData.toJson().toString();
	}

	@Override
	protected String getMediationUrl()
	{
		return MyCo.getAppContext().getString(R.string.middleMediationUrl);
	}

	public CreateReportRequest(SyncReport data) {
		super(true, HttpMethod.POST);
		// Both inherited flags are cleared for this request before the body is built.
		retryEnabled = false;
		readTimeoutEnabled=false;
		this.reportData = data;
		setJsonBody(validateRequiredParameters());
	}

	@Override
	protected Serializable parseJson(JSONObject jSonResponse) {
		return parseReport(jSonResponse);
	}

	/**
	 * The report response is not parsed.
	 */
	protected StorageInfoDto parseReport(JSONObject jSonResponse)
	{
		return null;
	}

}
