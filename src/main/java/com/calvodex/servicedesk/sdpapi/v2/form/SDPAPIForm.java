/*
 * Collects status entries for the operations of an API response and renders them, with the entity,
 * as JSON text.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The form of an API call (request attribute "apiForm"): the entity it is about and the status of
 * its operations; its string form is the JSON of the response status.
 */
public class SDPAPIForm
{
	private String entity;
	private JSONArray operationStatus = new JSONArray();

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	public void addOperationStatus(String statusCode, JSONObject messageForm)
	{
		// The message is copied by reparsing its text, so adding status_code leaves the caller's
		// object unchanged.
		operationStatus.put(new JSONObject(messageForm.toString()).put("status_code", statusCode));
	}

	public String toString()
	{
		// A null entity is written as JSON null, so the key is always present.
		return new JSONObject().put("entity", entity == null ? JSONObject.NULL : entity).put("operation_status", operationStatus).toString();
	}
}
