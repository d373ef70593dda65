/*
 * Stand-in for the maker's task engine. It runs a task class once after a delay, and runs the
 * enabled rows of the Schedule table when they fall due (NEXT_RUN in ms; PERIOD in seconds, none
 * for a one-time schedule). A scheduled task gets the Schedule row and its Task_Input rows.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
{
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    public static Scheduler getInstance()
    {
        return INSTANCE;
    }

    /** Runs the task class once, delay milliseconds from now, with the given input rows. */
    public void executeAsynchronously(String className, long delay, DataObject taskInputDO, Object callback, int retryCount, Object properties)
    {
        executor.schedule(() -> run(className, new TaskContext(null, taskInputDO == null ? new DataObject() : taskInputDO)), delay, TimeUnit.MILLISECONDS);
    }

    /** Looks for due schedules every pollSeconds seconds. */
    public void start(long pollSeconds)
    {
        executor.scheduleWithFixedDelay(this::runDueSchedules, pollSeconds, pollSeconds, TimeUnit.SECONDS);
    }

    /** Runs every enabled schedule whose NEXT_RUN has come, and sets its next run. */
    public void runDueSchedules()
    {
        try
        {
            long now = System.currentTimeMillis();
            Criteria due = new Criteria(Column.getColumn("Schedule", "STATUS"), "ENABLED", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Schedule", "NEXT_RUN"), now + 1, QueryConstants.LESS_THAN));
            DataObject schedules = DataAccess.get("Schedule", due);
            for (Iterator<Row> it = schedules.getRows("Schedule"); it.hasNext();)
            {
                Row schedule = it.next();
                Long period = schedule.getLong("PERIOD");
                if (period == null)
                {
                    schedule.set("STATUS", "COMPLETED");
                }
                else
                {
                    schedule.set("NEXT_RUN", now + period * 1000);
                }
                schedules.updateRow(schedule);
            }
            DataAccess.update(schedules);
            for (Iterator<Row> it = schedules.getRows("Schedule"); it.hasNext();)
            {
                Row schedule = it.next();
                Long scheduleId = schedule.getLong("SCHEDULE_ID");
                DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                input.merge(schedules.getDataObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
                DataObject task = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), schedule.get("TASK_NAME"), QueryConstants.EQUAL));
                run((String) task.getFirstValue("TaskEngine_Task", "CLASS_NAME"), new TaskContext(scheduleId, input));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Schedules could not be run", e);
        }
    }

    private void run(String className, TaskContext context)
    {
        try
        {
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(context);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        }
    }
}
