/*
 * Maps a status id to the INTERNALNAME of its StatusDefinition row, falling back to a default that
 * the caller supplies.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Request statuses (StatusDefinition).
 */
public class SDUtil
{
	private static SDUtil sdUtil = new SDUtil();

	public static SDUtil getInstance()
	{
		return sdUtil;
	}

	/** The internal name of a request status, or defaultName for an unknown status. */
	public String getStatusInternalName(Long statusId, String defaultName) throws Exception
	{
		// getFirstValue yields null when no row matches, which is the case that returns
		// defaultName; a stored null name does the same.
		Object name = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "INTERNALNAME");
		return name == null ? defaultName : (String) name;
	}
}
