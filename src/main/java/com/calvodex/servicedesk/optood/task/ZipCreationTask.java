package com.calvodex.servicedesk.optood.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.optood.ZipCreator;

/**
 * The task of the ZipCreator schedule (OPToODZipCreationTemplate): packs the next part of the
 * migration into zips.
 */
public class ZipCreationTask implements Task
{
    public void executeTask(TaskContext context) throws TaskExecutionException
    {
        try
        {
            ZipCreator.getInstance().startZipCreation();
        }
        catch (Exception e)
        {
            throw new TaskExecutionException(e.getMessage());
        }
    }

    public void stopTask()
    {
    }
}
