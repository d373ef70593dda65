/*
 * A ServiceDeskUtil subclass with its own shared instance; it adds nothing, so every answer is
 * ServiceDeskUtil's.
 */
package com.adventnet.servicedesk.utils;

/**
 * The helpdesk's view of ServiceDeskUtil.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	private static HdServiceDeskUtil hdServiceDeskUtil = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance()
	{
		return hdServiceDeskUtil;
	}
}
