/*
 * Builds, without running it, a sub-query of the SOLUTIONIDs in SolutionUserGroup whose GROUPID is
 * one of the given groups. It is wrapped as a derived column named SOLUTIONID so that a caller can
 * filter solutions with IN against it.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;

/**
 * Solutions restricted to user groups (SolutionUserGroup).
 */
public class SolutionPermissionUtil
{
	private static SolutionPermissionUtil solutionPermissionUtil = new SolutionPermissionUtil();

	public static SolutionPermissionUtil getInstance()
	{
		return solutionPermissionUtil;
	}

	/** A sub-query of the ids of the solutions permitted to any of the groups. */
	public DerivedColumn getUserPermittedSolutions(ArrayList userGroups)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionUserGroup"));
		query.addSelectColumn(Column.getColumn("SolutionUserGroup", "SOLUTIONID"));
		// toArray supplies the IN list, and a solution shared by several of the groups comes back
		// once per group.
		query.setCriteria(new Criteria(Column.getColumn("SolutionUserGroup", "GROUPID"), userGroups.toArray(), QueryConstants.IN));
		return new DerivedColumn("SOLUTIONID", query);
	}
}
