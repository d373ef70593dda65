/*
 * Writes task-engine schedules that run training jobs. Each public method works out a task name, a
 * period in seconds and a first run in milliseconds, and hands them to addSchedule. addSchedule
 * looks the schedule up by its name, so calling again for the same job moves the existing schedule
 * rather than adding another one.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Training schedules of jobs in the task engine: a Schedule row named <schedule name>_<job id>
 * (set anew when it exists), its Task_Input row, and the job and the signed-in user in
 * AI_Task_Input. Task AITrainingTask trains ("create"), AIRetrainingTask retrains ("update").
 */
public class TrainingScheduler
{
    /** Once at the scheduler's date (dd-MM-yyyy), hour (0-23) and minutes; "Once" is the only calendar type. */
    public static void handleCalendarScheduling(Long jobId, JSONObject scheduler, String scheduleName) throws Exception
    {
        if (!"Once".equals(scheduler.getString("type")))
        {
            throw new IllegalArgumentException("Unknown schedule type " + scheduler.get("type"));
        }
        // The parsed date is midnight of that day, and the hour and minutes are then set on it.
        // For example, hour 14 and minutes 30 give 14:30:00 on that day.
        Calendar at = Calendar.getInstance();
        at.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(scheduler.getString("date")));
        at.set(Calendar.HOUR_OF_DAY, scheduler.getInt("hour"));
        at.set(Calendar.MINUTE, scheduler.getInt("minutes"));
        addSchedule(jobId, scheduleName, "AITrainingTask", null, at.getTimeInMillis());
    }

    /** Retraining every "days" days of the scheduler, the first in that many days. */
    public static void handlePeriodicScheduling(Long jobId, JSONObject scheduler) throws Exception
    {
        // PERIOD is in seconds while NEXT_RUN is in milliseconds, hence the extra factor of 1000.
        // For example, days 7 gives period 604800 and a first run 604800000 ms from now.
        long period = scheduler.getLong("days") * 86400;
        addSchedule(jobId, "AIPeriodicSchedule", "AIRetrainingTask", period, System.currentTimeMillis() + period * 1000);
    }

    /**
     * Daily retraining, which renews the accuracy of the models, of every module with training on
     * that has a job, from the next preferred_schedule_time (hours:minutes).
     */
    public static void handleAccuracyScheduling() throws Exception
    {
        // The setting must have the form "hours:minutes". A value without a colon fails on
        // time[1].
        String[] time = AIUtil.getAIProperty("preferred_schedule_time").split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        at.set(Calendar.SECOND, 0);
        // A time that has already passed today moves to the same time tomorrow. For example, with
        // the setting 02:30 at 10:00, the first run is tomorrow at 02:30.
        if (at.getTimeInMillis() <= System.currentTimeMillis())
        {
            at.add(Calendar.DATE, 1);
        }
        Criteria enabled = new Criteria(Column.getColumn("AI_Module", "TRAINING_ENABLED"), true, QueryConstants.EQUAL);
        for (Iterator<Row> it = AIUtil.getZIAModuleDO().getRows("AI_Module", enabled); it.hasNext();)
        {
            // Modules without a training job are skipped. Each job gets its own schedule, all
            // starting at the same time and repeating every 86400 seconds.
            Long jobId = AIUtil.getTrainingJobID(it.next().getLong("MODULEID"));
            if (jobId != null)
            {
                addSchedule(jobId, "AIAccuracySchedule", "AIRetrainingTask", 86400L, at.getTimeInMillis());
            }
        }
    }

    private static void addSchedule(Long jobId, String scheduleName, String taskName, Long period, long nextRun) throws Exception
    {
        // For example, job 42 with the name AIPeriodicSchedule gives AIPeriodicSchedule_42, so
        // each kind of schedule is looked up once per job.
        String name = scheduleName + "_" + jobId;
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL));
        Row schedule = scheduleDO.getRow("Schedule");
        Row aiInput;
        if (schedule == null)
        {
            schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", name);
            // The row is added before its SCHEDULE_ID is read, because addRow gives the keys at
            // once, as the persistence tests show. Task_Input and AI_Task_Input are linked the
            // same way.
            scheduleDO.addRow(schedule);
            Row input = new Row("Task_Input");
            input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            scheduleDO.addRow(input);
            aiInput = new Row("AI_Task_Input");
            aiInput.set("INSTANCE_ID", input.get("INSTANCE_ID"));
            aiInput.set("JOBID", jobId);
            scheduleDO.addRow(aiInput);
        }
        else
        {
            // For an existing schedule, the AI_Task_Input row is found through the schedule's
            // Task_Input row and merged in, so one update writes both.
            Object instanceId = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL)).getFirstValue("Task_Input", "INSTANCE_ID");
            scheduleDO.merge(DataAccessUtil.getInstance().get("AI_Task_Input", new Criteria(Column.getColumn("AI_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)));
            aiInput = scheduleDO.getRow("AI_Task_Input");
            scheduleDO.updateRow(schedule);
            scheduleDO.updateRow(aiInput);
        }
        schedule.set("TASK_NAME", taskName);
        schedule.set("PERIOD", period);
        schedule.set("NEXT_RUN", nextRun);
        schedule.set("STATUS", "ENABLED");
        // The user is set again on every call, so a rescheduled job takes the user who scheduled
        // it last. JOBID of an existing row stays as it is.
        aiInput.set("USERID", HdServiceDeskUtil.getInstance().getUserId());
        DataAccessUtil.getInstance().update(scheduleDO);
    }
}
