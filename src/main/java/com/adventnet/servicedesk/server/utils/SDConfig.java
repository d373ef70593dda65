/*
 * Returns fixed page links; the solution link is a relative path without a context root.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Links of the product's pages.
 */
public class SDConfig
{
	private static SDConfig sdConfig = new SDConfig();

	public static SDConfig getInstance()
	{
		return sdConfig;
	}

	public String getSolutionLink()
	{
		return "SolutionsHome.do";
	}
}
