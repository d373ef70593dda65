/*
 * Builds the base select over solutions for listing, and looks up solution status ids by name. The
 * query always requires a SolutionInfo row and allows a missing topic or status. Its criteria
 * depends on the helpdesk bound to the calling thread, so the query must be built on the thread
 * that serves the request.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Solutions of the knowledge base and their statuses.
 */
public class SolutionDetailsUtil
{
	private static SolutionDetailsUtil solutionDetailsUtil = new SolutionDetailsUtil();

	public static SolutionDetailsUtil getInstance()
	{
		return solutionDetailsUtil;
	}

	/**
	 * Solutions with their SolutionInfo, topic name and status name. The criteria keeps the
	 * solutions of no helpdesk and those of the thread's helpdesk.
	 */
	public SelectQuery getSolutionsSelectQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
		// The INNER join drops any solution without a SolutionInfo row, while the LEFT joins keep
		// solutions without a topic or status, leaving TOPICNAME or STATUSNAME null.
		query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Solution", "TopicDetails", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Solution", "SolutionStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Solution", "*"));
		query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
		query.addSelectColumn(Column.getColumn("TopicDetails", "TOPICNAME"));
		query.addSelectColumn(Column.getColumn("SolutionStatus", "STATUSNAME"));
		// EQUAL with null matches solutions whose HELPDESKID is null; when the thread has no
		// helpdesk, only those solutions are kept.
		Criteria helpdeskCrit = new Criteria(Column.getColumn("Solution", "HELPDESKID"), null, QueryConstants.EQUAL);
		if (MDHThreadLocal.getHelpdesk() != null)
		{
			helpdeskCrit = helpdeskCrit.or(new Criteria(Column.getColumn("Solution", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		query.setCriteria(helpdeskCrit);
		return query;
	}

	/** The id of a solution status by name; null for an unknown (or null) name. */
	public Long getSolutionStatusId(String statusName) throws Exception
	{
		// The cast expects STATUSID back as a Long, and getFirstValue gives null when no status
		// matches.
		return (Long) DataAccessUtil.getInstance().get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL)).getFirstValue("SolutionStatus", "STATUSID");
	}
}
