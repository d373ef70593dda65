/*
 * Answers questions about the thread's signed-in user from the credential that AuthUtil reports,
 * giving null or false when there is none, and looks up that user's type, sites and preferences
 * through DataAccessUtil. Product switches are GlobalConfig values read through GlobalConfigUtil,
 * so they follow the thread's current helpdesk, with the shared value as fallback. It also writes
 * SystemLog rows, builds attachment paths under the root directory and rolls back the thread's
 * connection.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * The current user (from the thread's credential), the product's settings and licence answers.
 */
public class ServiceDeskUtil
{
	private static ServiceDeskUtil serviceDeskUtil = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return serviceDeskUtil;
	}

	/**
	 * Always hands back HdSDAuthorizationUtil's shared instance, whichever ServiceDeskUtil
	 * subclass is asked.
	 */
	public static SDAuthorizationUtil getSDAuthorizationUtil() throws Exception
	{
		return HdSDAuthorizationUtil.getInstance();
	}

	/**
	 * The accessors below read this once to test for null and again to read from it; with no
	 * signed-in user each of them answers null, or false.
	 */
	private Credential getCredential()
	{
		return AuthUtil.getUserCredential();
	}

	public Long getUserId()
	{
		return getCredential() == null ? null : getCredential().getUserId();
	}

	public Long getAccountId()
	{
		return getCredential() == null ? null : getCredential().getAccountId();
	}

	public String getLoginName()
	{
		return getCredential() == null ? null : getCredential().getLoginName();
	}

	public boolean isUserContainsRole(String roleName)
	{
		// False both without a credential and when no role has exactly this name.
		return getCredential() != null && getCredential().getRoles().contains(roleName);
	}

	/** "Requester" or "Technician", from AaaUser; null without a signed-in user. */
	public String getUserType() throws Exception
	{
		Long userId = getUserId();
		if (userId == null)
		{
			return null;
		}
		// Looked up by USER_ID; the type is read from the first AaaUser row found.
		DataObject userDO = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		return (String) userDO.getFirstValue("AaaUser", "USER_TYPE");
	}

	/** The user id of the "system" login. */
	public Long getSystemUser() throws Exception
	{
		// Found by the login name "system"; the first match's USER_ID is returned.
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "system", QueryConstants.EQUAL));
		return (Long) loginDO.getFirstValue("AaaLogin", "USER_ID");
	}

	private String getConfig(String parameter, String category) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** Module switches are settings: GlobalConfig rows of category "Module". */
	public boolean isModuleEnabled(String moduleName) throws Exception
	{
		// Only the exact string "true" enables a module; "TRUE", "yes" or a missing row all read
		// as disabled. The current helpdesk's value wins over the shared one.
		return "true".equals(getConfig(moduleName, "Module"));
	}

	public boolean showTask() throws Exception
	{
		return isModuleEnabled("Tasks");
	}

	public boolean isPurchaseRequestEnabled() throws Exception
	{
		return "true".equals(getConfig("PURCHASE_REQUEST_ENABLED", "Purchase"));
	}

	public String getUIConfigurationPropertyValue(String key) throws Exception
	{
		return getConfig(key, "UIConfiguration");
	}

	public String getReqDetailOption() throws Exception
	{
		return getConfig("REQ_DETAIL_OPTION", "Requester");
	}

	/**
	 * A null criteria fetches every GlobalConfig row, for all helpdesks and for none; each call
	 * reads the table again.
	 */
	public DataObject getGlobalConfigCache() throws Exception
	{
		return DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
	}

	/** The sites of the user (the current user when null) from SiteUsers. */
	public List<Long> getSites(Long userId, String purpose) throws Exception
	{
		// A null userId means the signed-in user; e.g. getSites(null, p) lists the sites of the
		// current user.
		Long id = userId == null ? getUserId() : userId;
		List<Long> sites = new ArrayList<>();
		DataObject siteDO = DataAccessUtil.getInstance().get("SiteUsers", new Criteria(Column.getColumn("SiteUsers", "USERID"), id, QueryConstants.EQUAL));
		// One entry per SiteUsers row, in the order the DataObject yields them; with no matching
		// row the list is empty, never null.
		for (Iterator<Row> it = siteDO.getRows("SiteUsers"); it.hasNext();)
		{
			sites.add(it.next().getLong("SITEID"));
		}
		return sites;
	}

	/** There is no licence in this product: every licence check answers unlicensed. */
	public boolean isMSPLicense()
	{
		return false;
	}

	public static boolean isSCPLicense()
	{
		return false;
	}

	public static boolean isMSPOrSCP()
	{
		return false;
	}

	public void populateSystemLog(String module, String category, String message, String details, int severity, int status) throws Exception
	{
		// Logs without a user: USERID is written as null.
		populateSystemLog(module, category, message, details, severity, status, null);
	}

	public boolean isTechnician() throws Exception
	{
		// False when no one is signed in, because getUserType then returns null.
		return "Technician".equals(getUserType());
	}

	/** The DOMAINNAME of the user's login; null when there is none. */
	public String getDomainNameForUserId(Long userId) throws Exception
	{
		// Reads the first AaaLogin row of the user; an account with several logins gives the first
		// one's domain.
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		return (String) loginDO.getFirstValue("AaaLogin", "DOMAINNAME");
	}

	/** Rolls back the open transaction of the thread's connection; a failure to do so is logged with the message. */
	public static void rollback(String message)
	{
		try
		{
			Connection con = RelationalAPI.getInstance().getConnection();
			// Only a connection inside a manual-commit transaction is rolled back; autocommit is
			// then restored so later statements on that connection commit one by one.
			if (!con.getAutoCommit())
			{
				con.rollback();
				con.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			// Failures are logged at SEVERE with the caller's message and never rethrown.
			Logger.getLogger(ServiceDeskUtil.class.getName()).log(Level.SEVERE, message, e);
		}
	}

	/** Puts the message for the view: as operation_failed_simple (plain text) or operation_failed. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean simple)
	{
		request.setAttribute(simple ? "operation_failed_simple" : "operation_failed", message);
	}

	/** A preference of the signed-in user's account (UserPreference). */
	public String getUserPreference(HttpServletRequest request, String key) throws Exception
	{
		// Needs a signed-in user: the account id is unboxed, so without a credential this ends in
		// a NullPointerException.
		return getUserPreference(getAccountId().longValue(), key);
	}

	public String getUserPreference(long accountId, String key) throws Exception
	{
		// Null when the account has no row for the key.
		return (String) preference(accountId, key).getFirstValue("UserPreference", "PREFVALUE");
	}

	public void setUserPreference(HttpServletRequest request, String key, String value) throws Exception
	{
		// An upsert keyed by account and key: a new row when none exists, otherwise PREFVALUE is
		// replaced; a single update call writes either case.
		DataObject prefDO = preference(getAccountId().longValue(), key);
		Row row = prefDO.getRow("UserPreference");
		if (row == null)
		{
			row = new Row("UserPreference");
			row.set("ACCOUNTID", getAccountId());
			row.set("PREFKEY", key);
			row.set("PREFVALUE", value);
			prefDO.addRow(row);
		}
		else
		{
			row.set("PREFVALUE", value);
			prefDO.updateRow(row);
		}
		DataAccessUtil.getInstance().update(prefDO);
	}

	private DataObject preference(long accountId, String key) throws Exception
	{
		return DataAccessUtil.getInstance().get("UserPreference", new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, QueryConstants.EQUAL)));
	}

	/** The folder of the attachments, fileAttachments in the home. */
	public String getAttachmentPath()
	{
		// E.g. a root directory R gives R/fileAttachments where the separator is "/".
		return SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments";
	}

	/** The folder of the current helpdesk inside fileAttachments ("" when none is current). */
	public String getPortalBasedPath()
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// E.g. helpdesk 7 gives "7/" where the separator is "/"; the trailing separator lets a
		// file name follow directly, and "" leaves the path unchanged.
		return helpdeskId == null ? "" : helpdeskId + File.separator;
	}

	/** A system log entry of the given user's doing. */
	public void populateSystemLog(String module, String category, String message, String details, int severity, int status, Long userId) throws Exception
	{
		DataObject logDO = new DataObject();
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("CATEGORY", category);
		row.set("MESSAGE", message);
		row.set("DETAILS", details);
		row.set("SEVERITY", severity);
		row.set("STATUS", status);
		// LOGTIME is the epoch millisecond at insertion; severity and status are stored as given,
		// unchecked.
		row.set("LOGTIME", System.currentTimeMillis());
		row.set("USERID", userId);
		logDO.addRow(row);
		// Inserted through add, so every call creates a new row.
		DataAccessUtil.getInstance().add(logDO);
	}
}
