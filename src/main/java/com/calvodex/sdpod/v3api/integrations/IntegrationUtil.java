/*
 * Reads integration settings from the database through DataAccessUtil, always with equality
 * criteria. It answers whether an application has an AppIntegration row and what its URL is, reads
 * feature switches from GlobalConfig, and gives server details, ids and API keys of integration
 * services. One eagerly created instance is shared by all callers.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;

/**
 * The applications integrated with the help desk, from AppIntegration.
 */
public class IntegrationUtil
{
	/**
	 * Created when the class loads and returned by getInstance; the class holds no other state.
	 */
	private static IntegrationUtil integrationUtil = new IntegrationUtil();

	public static IntegrationUtil getInstance()
	{
		return integrationUtil;
	}

	private DataObject getApp(String appName) throws Exception
	{
		// Matches APPNAME by equality; the DataObject holds every matching row.
		return DataAccessUtil.getInstance().get("AppIntegration", new Criteria(Column.getColumn("AppIntegration", "APPNAME"), appName, QueryConstants.EQUAL));
	}

	public boolean isMEAppIntegrated(String appName) throws Exception
	{
		// True when at least one AppIntegration row has this name.
		return !getApp(appName).isEmpty();
	}

	/** A feature of an integrated application is on when its GlobalConfig value is "true". */
	public boolean isMEAppEnabled(String category, String parameter) throws Exception
	{
		// The GlobalConfig call takes parameter first and category second. The comparison is
		// case-sensitive, so null, "TRUE" or any other value counts as off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	public String getMEAppURL(String appName) throws Exception
	{
		// Gives the URL of the first matching row.
		return (String) getApp(appName).getFirstValue("AppIntegration", "URL");
	}

	private Row getService(String serviceName) throws Exception
	{
		// Only the first matching row is used. With no row, a plain Exception naming the service
		// is thrown, and getIntegrationServiceConfiguration and getServiceID pass it on.
		Row row = DataAccessUtil.getInstance().get("IntegrationServiceConfig", new Criteria(Column.getColumn("IntegrationServiceConfig", "SERVICENAME"), serviceName, QueryConstants.EQUAL)).getRow("IntegrationServiceConfig");
		if (row == null)
		{
			throw new Exception("No integration service " + serviceName);
		}
		return row;
	}

	/** protocol, server and port (all strings) of an integrated service's server. */
	public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception
	{
		Row row = getService(serviceName);
		JSONObject config = new JSONObject();
		config.put("protocol", row.getString("PROTOCOL"));
		config.put("server", row.getString("SERVERNAME"));
		config.put("port", row.getString("PORT"));
		return config;
	}

	public Long getServiceID(String serviceName) throws Exception
	{
		return getService(serviceName).getLong("SERVICEID");
	}

	public String getApiKey(Long serviceId) throws Exception
	{
		// Gives the first APIKEY stored for the service id.
		return (String) DataAccessUtil.getInstance().get("IntegrationApiKey", new Criteria(Column.getColumn("IntegrationApiKey", "SERVICEID"), serviceId, QueryConstants.EQUAL)).getFirstValue("IntegrationApiKey", "APIKEY");
	}
}
