/*
 * Shows the dashboard header tab only when ServiceDeskUtil reports the ViewDashboard role; one
 * instance is shared.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The managerial dashboard is shown to users with the ViewDashboard role.
 */
public class ManagerialDashBoardUtil
{
	private static ManagerialDashBoardUtil managerialDashBoardUtil = new ManagerialDashBoardUtil();

	public static ManagerialDashBoardUtil getInstance()
	{
		return managerialDashBoardUtil;
	}

	public boolean doShowDashboardHeaderTab()
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewDashboard");
	}
}
