/*
 * Builds status-message JSON from ApplicationResources texts, and wraps the not-authorized message
 * in a ServiceDeskException.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Status messages: a type ("error", "success" ...) with the text of a resource bundle key.
 */
public class MessageUtil
{
	private static MessageUtil messageUtil = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return messageUtil;
	}

	public JSONObject constructMSGForm(String type, String key)
	{
		JSONObject form = new JSONObject();
		form.put("status", type);
		// Unlike SDResourceBundle, a missing key is not returned as it is:
		// ResourceBundle.getString throws a MissingResourceException.
		form.put("message", ResourceBundle.getBundle("ApplicationResources").getString(key));
		return form;
	}

	public ServiceDeskException constructNotAuthorizedSDException()
	{
		ServiceDeskException sde = new ServiceDeskException();
		sde.setStatusMessageForm(constructMSGForm("error", "sdp.common.notauthorized"));
		// The exception is returned, not thrown; the caller decides when to throw it.
		return sde;
	}
}
