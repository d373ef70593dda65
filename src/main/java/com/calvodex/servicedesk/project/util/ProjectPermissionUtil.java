package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Project permissions of the current user: each operation is a role.
 */
public class ProjectPermissionUtil
{
	private static ProjectPermissionUtil projectPermissionUtil = new ProjectPermissionUtil();

	public static ProjectPermissionUtil getInstance()
	{
		return projectPermissionUtil;
	}

	public boolean isUserAllowedToViewProjectsTab()
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
	}

	public boolean isUserPermittedTo(String operation, Long projectId, Long milestoneId, Long taskId) throws Exception
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole(operation);
	}
}
