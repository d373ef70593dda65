/*
 * Strips path separators and ".." from a name taken from a request. One shared instance serves all
 * callers.
 */
package com.calvodex.servicedesk.security;

/**
 * Checks of names that come from a request.
 */
public class SecurityUtil
{
	private static SecurityUtil securityUtil = new SecurityUtil();

	public static SecurityUtil getInstance()
	{
		return securityUtil;
	}

	/** The name without folder separators and "..", so it stays inside the folder it is put in. */
	public String removeDirectoryTraversalChars(String name)
	{
		// Separators go first, so "a/../b" becomes "a..b" and then "ab".
		return name == null ? null : name.replace("/", "").replace("\\", "").replace("..", "");
	}
}
