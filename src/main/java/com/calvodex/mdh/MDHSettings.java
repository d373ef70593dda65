/*
 * Lists the installation's helpdesks by reading every HelpDeskDetails row into an id-to-name map
 * on each call. MDHThreadLocal uses the map to check an id before making it current, and
 * isMDHSetup counts its entries.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The helpdesks of this installation, from HelpDeskDetails.
 */
public class MDHSettings
{
	private static MDHSettings mdhSettings = new MDHSettings();

	public static MDHSettings getInstance()
	{
		return mdhSettings;
	}

	public Map<Long, String> getAllHelpdeskNames() throws Exception
	{
		// LinkedHashMap keeps the helpdesks in the order the rows arrive.
		Map<Long, String> names = new LinkedHashMap<>();
		DataObject helpdeskDO = DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null);
		for (Iterator<Row> it = helpdeskDO.getRows("HelpDeskDetails"); it.hasNext();)
		{
			Row row = it.next();
			// A repeated ID keeps a single entry, holding the later row's NAME.
			names.put(row.getLong("ID"), row.getString("NAME"));
		}
		return names;
	}

	/** More than one helpdesk makes a multi-helpdesk setup. */
	public boolean isMDHSetup() throws Exception
	{
		// E.g. one helpdesk row gives false and two give true; the table is read on every call.
		return getAllHelpdeskNames().size() > 1;
	}

	/** There is no licence in this product, so every helpdesk counts as unlicensed. */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
	{
		return true;
	}
}
