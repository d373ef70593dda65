package com.calvodex.servicedesk.optood.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.optood.ZipUploader;

/**
 * The task of the ZipUploader schedule (OPToODDataUploadTemplate): follows the imports of
 * uploaded zips and uploads the new ones.
 */
public class ZipUploadTask implements Task
{
    public void executeTask(TaskContext context) throws TaskExecutionException
    {
        try
        {
            ZipUploader.getInstance().startZipUploading();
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
