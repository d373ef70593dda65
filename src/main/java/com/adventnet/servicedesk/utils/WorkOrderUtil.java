/*
 * Reads request data through DataAccessUtil: a request's WorkOrder row joined to its
 * WorkOrderStates row, or a task's TaskTable row, each found by its id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

/**
 * Requests (work orders) and their tasks.
 */
public class WorkOrderUtil
{
	private static WorkOrderUtil workOrderUtil = new WorkOrderUtil();

	public static WorkOrderUtil getInstance()
	{
		return workOrderUtil;
	}

	/** The WorkOrder row of a request with its WorkOrderStates row (when it has one). */
	public DataObject getWorkOrderPersonality(Long workOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// A LEFT join keeps the WorkOrder row when WorkOrderStates has no row for it; the two
		// tables are joined on WORKORDERID.
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		// Columns of both tables are selected, so the returned DataObject carries rows of both
		// tables.
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The TaskTable row of the task. */
	public DataObject getTaskDetails(Long taskId) throws Exception
	{
		return DataAccessUtil.getInstance().get("TaskTable", new Criteria(Column.getColumn("TaskTable", "TASKID"), taskId, QueryConstants.EQUAL));
	}
}
