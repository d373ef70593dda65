package com.calvodex.servicedesk.security;

/**
 * Checks of values that come from users.
 */
public class SecurityUtil
{
	private static SecurityUtil securityUtil = new SecurityUtil();

	public static SecurityUtil getInstance()
	{
		return securityUtil;
	}

	/** A file name part without "..", "/" and "\", so it can't leave the folder it is put in. */
	public String removeDirectoryTraversalChars(String value)
	{
		return value == null ? null : value.replace("..", "").replace("/", "").replace("\\", "");
	}
}
