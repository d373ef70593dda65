/* Stand-in for the maker's task engine: what a running task is given (its schedule and input rows). */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext
{
    private final Long scheduleID;
    private final DataObject taskInputDO;

    public TaskContext(Long scheduleID, DataObject taskInputDO)
    {
        this.scheduleID = scheduleID;
        this.taskInputDO = taskInputDO;
    }

    public Long getScheduleID()
    {
        return scheduleID;
    }

    public DataObject getTaskInputDO()
    {
        return taskInputDO;
    }
}
