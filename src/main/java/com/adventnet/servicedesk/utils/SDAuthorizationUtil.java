/*
 * Implementations answer, per request, which header links and tabs the current user sees (as
 * TreeMaps), whether a named operation is permitted, and whether the requested page is allowed.
 */
package com.adventnet.servicedesk.utils;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * What the header and the pages ask of the authorization of the current user.
 */
public interface SDAuthorizationUtil
{
	public TreeMap showLinksForUser(HttpServletRequest request) throws Exception;

	public TreeMap showTabsForUser(HttpServletRequest request) throws Exception;

	public boolean isUserPermitted(HttpServletRequest request, String operationName) throws Exception;

	public boolean checkIfAuthorizedPage(HttpServletRequest request);
}
