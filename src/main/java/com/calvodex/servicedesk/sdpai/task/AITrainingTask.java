/*
 * Entry point the task engine runs when a training schedule fires. It reads TASK_NAME from the
 * schedule in the task input and passes the context, together with the chosen operation, to
 * AITrainingUtil.handleTrainingJob.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;

/**
 * Runs the training job of its schedule: a retraining ("update") for task AIRetrainingTask, else
 * a training ("create").
 */
public class AITrainingTask implements Task
{
    public void executeTask(TaskContext context)
    {
        String taskName = (String) context.getTaskInputDO().getFirstValue("Schedule", "TASK_NAME");
        AITrainingUtil.handleTrainingJob(context, "AIRetrainingTask".equals(taskName) ? "update" : "create");
    }

    public void stopTask()
    {
    }
}
