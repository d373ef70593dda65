/*
 * Asks ServiceDeskUtil whether the module named ServiceCatalog is enabled. The shared instance
 * holds no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Whether requesters see the service catalog.
 */
public class ServiceCatalogUtil
{
	private static ServiceCatalogUtil serviceCatalogUtil = new ServiceCatalogUtil();

	public static ServiceCatalogUtil getInstance()
	{
		return serviceCatalogUtil;
	}

	public boolean isServiceCatalogModuleEnabled() throws Exception
	{
		// The answer is read on each call, and nothing is kept here.
		return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
	}
}
