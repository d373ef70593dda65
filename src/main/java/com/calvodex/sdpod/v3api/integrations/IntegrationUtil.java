package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The applications integrated with the help desk, from AppIntegration.
 */
public class IntegrationUtil
{
	private static IntegrationUtil integrationUtil = new IntegrationUtil();

	public static IntegrationUtil getInstance()
	{
		return integrationUtil;
	}

	private DataObject getApp(String appName) throws Exception
	{
		return DataAccessUtil.getInstance().get("AppIntegration", new Criteria(Column.getColumn("AppIntegration", "APPNAME"), appName, QueryConstants.EQUAL));
	}

	public boolean isMEAppIntegrated(String appName) throws Exception
	{
		return !getApp(appName).isEmpty();
	}

	/** A feature of an integrated application is on when its GlobalConfig value is "true". */
	public boolean isMEAppEnabled(String category, String parameter) throws Exception
	{
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	public String getMEAppURL(String appName) throws Exception
	{
		return (String) getApp(appName).getFirstValue("AppIntegration", "URL");
	}
}
