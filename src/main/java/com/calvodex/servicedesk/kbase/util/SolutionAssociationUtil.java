/*
 * Reads RequestSolutions for the solution ids linked to a request, and the request's WorkOrder row
 * for its title and its trash and archive flags. Each of these checks fetches the row again, so
 * nothing is cached between calls.
 */
package com.calvodex.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Solutions associated with a request (RequestSolutions), and the request facts that decide
 * whether solutions are suggested for it.
 */
public class SolutionAssociationUtil
{
	private static SolutionAssociationUtil solutionAssociationUtil = new SolutionAssociationUtil();

	public static SolutionAssociationUtil getInstance()
	{
		return solutionAssociationUtil;
	}

	public ArrayList<Long> getAssociatedSolutionIDs(Long requestId) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<>();
		DataObject assocDO = DataAccessUtil.getInstance().get("RequestSolutions", new Criteria(Column.getColumn("RequestSolutions", "WORKORDERID"), requestId, QueryConstants.EQUAL));
		// Ids come in the row order of the DataObject. A request with no associations gives an
		// empty list.
		for (Iterator<Row> it = assocDO.getRows("RequestSolutions"); it.hasNext();)
		{
			ids.add(it.next().getLong("SOLUTIONID"));
		}
		return ids;
	}

	/** The text solutions are searched with for a request: its title. */
	public String getSearchString(Long requestId) throws Exception
	{
		// This read and the two flag checks need the row to exist. For an unknown request the null
		// row throws a NullPointerException, so isRequestViewable is the check to make first.
		return workOrder(requestId).getString("TITLE");
	}

	public boolean isRequestViewable(Long requestId) throws Exception
	{
		// Viewable here means only that a WorkOrder row exists for the id.
		return workOrder(requestId) != null;
	}

	public boolean isTrashRequest(Long requestId) throws Exception
	{
		// Boolean.TRUE.equals treats a null flag as false; the same holds for ISARCHIVED below.
		return Boolean.TRUE.equals(workOrder(requestId).getBoolean("ISTRASHED"));
	}

	public boolean isArchiveRequest(Long requestId) throws Exception
	{
		return Boolean.TRUE.equals(workOrder(requestId).getBoolean("ISARCHIVED"));
	}

	private Row workOrder(Long requestId) throws Exception
	{
		// Gives null when no WorkOrder row has the id.
		return DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL)).getRow("WorkOrder");
	}
}
