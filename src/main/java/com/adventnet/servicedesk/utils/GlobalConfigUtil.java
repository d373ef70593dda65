/*
 * Reads and writes GlobalConfig rows keyed by parameter, category and helpdesk id, taking the
 * helpdesk from the calling thread's MDHThreadLocal. A read first asks for the current helpdesk's
 * row and then falls back to the row with no helpdesk. A write touches only the row of the current
 * helpdesk, or the shared row when none is current, and creates it when absent. All database
 * access goes through DataAccessUtil, so the thread's helpdesk must be set before the call for
 * per-helpdesk results.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * GlobalConfig values by parameter and category. A value set while a helpdesk is current belongs
 * to that helpdesk; reads prefer the current helpdesk's value over the one of no helpdesk.
 */
public class GlobalConfigUtil
{
	private static GlobalConfigUtil globalConfigUtil = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return globalConfigUtil;
	}

	private Criteria criteria(String parameter, String category, Long helpdeskId)
	{
		// All three parts must match; the fallback read passes null as helpdeskId to reach the row
		// of no helpdesk.
		return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
	}

	private Row getRow(String parameter, String category, Long helpdeskId) throws Exception
	{
		// Yields null when no row matches; the callers test for that instead of catching anything.
		return DataAccessUtil.getInstance().get("GlobalConfig", criteria(parameter, category, helpdeskId)).getRow("GlobalConfig");
	}

	public String getGlobalConfigValue(String parameter, String category) throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// Trace: with helpdesk 5 current and no row for 5, row is null here and the shared row is
		// read next; with no helpdesk current, the per-helpdesk lookup is skipped and only the
		// shared row is read.
		Row row = helpdeskId == null ? null : getRow(parameter, category, helpdeskId);
		row = row == null ? getRow(parameter, category, null) : row;
		// Null when neither row exists, and also when the found row stores a null PARAMVALUE.
		return row == null ? null : row.getString("PARAMVALUE");
	}

	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception
	{
		String value = getGlobalConfigValue(parameter, category);
		// The default also replaces a stored null value, not only a missing row.
		return value == null ? defaultValue : value;
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception
	{
		addOrUpdateGlobalConfig(parameter, category, value, null);
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// Looks up the current helpdesk's row only, with no fallback, so setting a value while
		// helpdesk 5 is current creates a row for 5 even when a shared row already exists.
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria(parameter, category, helpdeskId));
		Row row = dobj.getRow("GlobalConfig");
		if (row == null)
		{
			row = new Row("GlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
			row.set("HELPDESKID", helpdeskId);
			row.set("PARAMVALUE", value);
			row.set("DESCRIPTION", description);
			dobj.addRow(row);
		}
		else
		{
			row.set("PARAMVALUE", value);
			// An existing description is kept unless a new one is given; a new row stores the
			// given description, null included.
			if (description != null)
			{
				row.set("DESCRIPTION", description);
			}
			dobj.updateRow(row);
		}
		// One update call persists either branch, since the row was marked added or updated on
		// dobj.
		DataAccessUtil.getInstance().update(dobj);
	}

	public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception
	{
		// Creates the row when it is missing, exactly as addOrUpdateGlobalConfig does.
		addOrUpdateGlobalConfig(parameter, category, value);
	}
}
