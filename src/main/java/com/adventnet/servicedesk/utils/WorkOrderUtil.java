package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * Requests and their tasks.
 */
public class WorkOrderUtil
{
    private static WorkOrderUtil workOrderUtil = new WorkOrderUtil();

    public static WorkOrderUtil getInstance()
    {
        return workOrderUtil;
    }

    /** The TaskTable row of the task. */
    public DataObject getTaskDetails(Long taskId) throws Exception
    {
        return DataAccessUtil.getInstance().get("TaskTable", new Criteria(Column.getColumn("TaskTable", "TASKID"), taskId, QueryConstants.EQUAL));
    }
}
