package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts of the resource bundle in the locale of a request.
 */
public class SDResourceBundle
{
	private ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request)
	{
		bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	public String getString(String key)
	{
		return bundle.getString(key);
	}
}
