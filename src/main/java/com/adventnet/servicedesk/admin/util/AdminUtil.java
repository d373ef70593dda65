/*
 * Finds a task's Schedule rows by TASK_NAME and either suspends all of them or reports whether any
 * is enabled. Both public methods go through getSchedules, so each call reads the rows afresh, and
 * the shared instance holds no state between calls.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * The schedules of the task engine by the task they run: suspending them and asking whether they run.
 */
public class AdminUtil
{
    private static AdminUtil instance = new AdminUtil();

    public static AdminUtil getInstance()
    {
        return instance;
    }

    private DataObject getSchedules(String taskName) throws Exception
    {
        return DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "TASK_NAME"), taskName, QueryConstants.EQUAL));
    }

    public void suspendTask(String taskName) throws Exception
    {
        DataObject schedules = getSchedules(taskName);
        for (Iterator<Row> it = schedules.getRows("Schedule"); it.hasNext();)
        {
            Row row = it.next();
            // Each row is changed inside the fetched data object, and the whole object is written
            // by one update after the loop; a task with no schedules still reaches that update.
            row.set("STATUS", "SUSPENDED");
            schedules.updateRow(row);
        }
        DataAccessUtil.getInstance().update(schedules);
    }

    public boolean isScheduleEnabled(String taskName) throws Exception
    {
        // getRow with a criteria filters the rows already fetched, so true means at least one of
        // the task's schedules has STATUS ENABLED.
        return getSchedules(taskName).getRow("Schedule", new Criteria(Column.getColumn("Schedule", "STATUS"), "ENABLED", QueryConstants.EQUAL)) != null;
    }
}
