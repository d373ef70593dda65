/*
 * Carries a JSON status message form with a checked exception; the form stays null until
 * setStatusMessageForm is called, and whoever catches the exception reads it back.
 */
package com.adventnet.servicedesk;

import org.json.JSONObject;

/**
 * A refused operation, with the status message (see MessageUtil.constructMSGForm) to show for it.
 */
public class ServiceDeskException extends Exception
{
	private JSONObject statusMessageForm;

	public void setStatusMessageForm(JSONObject statusMessageForm)
	{
		this.statusMessageForm = statusMessageForm;
	}

	public JSONObject getStatusMessageForm()
	{
		return statusMessageForm;
	}
}
