/*
 * Holds, per thread, the current helpdesk id and a map of string details; GlobalConfigUtil,
 * ServiceDeskUtil and the request import read the helpdesk from here. loadHelpdeskDetails checks
 * the id against MDHSettings before setting it, while setHelpdeskId sets it unchecked.
 * removeHelpdesk clears both values and belongs at the end of the thread's work.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The helpdesk (and extra details) of the current thread.
 */
public class MDHThreadLocal
{
	private static ThreadLocal<Long> helpdesk = new ThreadLocal<>();
	/**
	 * Each thread gets its own map on first access, so get never returns null.
	 */
	private static ThreadLocal<Map<String, String>> additionalInfo = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk()
	{
		return helpdesk.get();
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		helpdesk.set(helpdeskId);
	}

	/** Makes the helpdesk the thread's; it must exist. */
	public static void loadHelpdeskDetails(Long helpdeskId) throws Exception
	{
		// Checked against HelpDeskDetails on every call; an unknown id throws before the thread's
		// helpdesk changes.
		if (!MDHSettings.getInstance().getAllHelpdeskNames().containsKey(helpdeskId))
		{
			throw new Exception("No helpdesk " + helpdeskId);
		}
		setHelpdeskId(helpdeskId);
	}

	public static void removeHelpdesk()
	{
		// Clears both values; otherwise a pooled thread carries them into its next task.
		helpdesk.remove();
		additionalInfo.remove();
	}

	public static void setAdditionalInfo(String key, String value)
	{
		additionalInfo.get().put(key, value);
	}

	public static String getAdditionalInfo(String key)
	{
		return additionalInfo.get().get(key);
	}

	/** Org-admin operations are enabled for the thread by its "ORG_ADMIN_OPERATION" detail. */
	public static boolean isOrgAdminOperationEnabled()
	{
		// Only the exact string "true" enables the operation; an unset detail reads as false.
		return "true".equals(getAdditionalInfo("ORG_ADMIN_OPERATION"));
	}
}
