/*
 * Runs ScheduledTaskReminder against a GreenMail SMTP server and six seeded tasks, and checks who
 * gets the event reminder mail and what it says. Schedule ids are TASKID + 100 and instance ids
 * TASKID + 200. Each test hands the task the Task_Input rows of one schedule, as the task engine
 * would, and counts the mail received since the before-each purge. Tasks that are closed, trashed,
 * without REMINDBEFORE or whose owner has no address get no mail, and neither does any task while
 * the EventReminder_Notify content is disabled.
 */
package com.adventnet.servicedesk.helpdesk.workorder.task;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDB;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScheduledTaskReminderTest
{
    static GreenMail mail;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // The task reads this system property when sending, so it must point at GreenMail before
        // any run.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // Tasks 6101-6106 with one-time reminder schedules 6201-6206; 6105 is found by its
        // instance, the others by their schedule.
        TestDB.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (61, 'Owen'), (62, 'Nora');"
            + "INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (61, 'owen@task.test');"
            + "INSERT INTO TaskTable (TASKID, HELPDESKID, TITLE, DESCRIPTION, USERID, TASKSTATUS, SCHEDULEDSTARTTIME, REMINDBEFORE, ISTRASHED) VALUES"
            + " (6101, 1, 'Patch servers', 'Monthly patches', 61, 'Open', 0, 30, false), (6102, 1, 'Closed', '', 61, 'Closed', 0, 30, false),"
            + " (6103, 1, 'Trashed', '', 61, 'Open', 0, 30, true), (6104, 1, 'No address', '', 62, 'Open', 0, 30, false),"
            + " (6105, 1, 'By instance', NULL, 61, 'Open', 0, 30, false), (6106, 1, 'No reminder', '', 61, 'Open', 0, NULL, false);"
            + "INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID) SELECT TASKID + 200, TASKID + 100 FROM TaskTable WHERE TASKID BETWEEN 6101 AND 6106;"
            + "INSERT INTO ReminderToScheduleMapping (TASKID, SCHEDULE_ID) SELECT TASKID, TASKID + 100 FROM TaskTable WHERE TASKID BETWEEN 6101 AND 6106 AND TASKID <> 6105;"
            + "INSERT INTO TaskScheduleReminder (TASKID, INSTANCE_ID) VALUES (6105, 6305)");
    }

    @AfterAll
    static void tearDown()
    {
        mail.stop();
    }

    @BeforeEach
    void purge() throws Exception
    {
        mail.purgeEmailFromAllMailboxes();
    }

    /** Runs the task with the Task_Input rows of the schedule, as the task engine gives them. */
    private static MimeMessage[] run(long scheduleId) throws Exception
    {
        // Only the Task_Input rows of this schedule are passed, and the same id is used as the
        // TaskContext id.
        DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        new ScheduledTaskReminder().executeTask(new TaskContext(scheduleId, input));
        return mail.getReceivedMessages();
    }

    @Test
    void ownerGetsTheEventReminderMail() throws Exception
    {
        // Task 6101's schedule; owner 61 is the only one with an address.
        MimeMessage[] sent = run(6201);
        assertEquals(1, sent.length);
        assertEquals("owen@task.test", sent[0].getAllRecipients()[0].toString());
        assertEquals("Reminder: Patch servers", sent[0].getSubject());
        // SCHEDULEDSTARTTIME 0 is formatted as a 1970 date, and the description follows the start
        // sentence after a <br>.
        assertTrue(GreenMailUtil.getBody(sent[0]).matches("The task \"Patch servers\" starts at .*1970.*<br>Monthly patches"));
    }

    @Test
    void onlyOpenUntrashedTasksWithReminderAndAddressGetMail() throws Exception
    {
        // 6202 is closed, 6203 is trashed, 6204's owner has no address and 6206 has a NULL
        // REMINDBEFORE, so each sends nothing.
        assertEquals(0, run(6202).length);
        assertEquals(0, run(6203).length);
        assertEquals(0, run(6204).length);
        assertEquals(0, run(6206).length);
        // Schedule 6205 reaches task 6105 only through instance 6305 in TaskScheduleReminder; its
        // NULL description leaves the body ending in <br>.
        MimeMessage[] sent = run(6205);
        assertEquals(1, sent.length);
        assertTrue(GreenMailUtil.getBody(sent[0]).endsWith("<br>"));
        // Clears the 6205 mail so that the next count starts from zero.
        purge();
        // Turning off the notification content stops the mail even for task 6101, which got one
        // before; finally turns it back on for later tests.
        TestDB.sql("UPDATE NotificationContent SET ISENABLED = false WHERE NOTIFICATIONTYPE = 'EventReminder_Notify'");
        try
        {
            assertEquals(0, run(6201).length);
        }
        finally
        {
            TestDB.sql("UPDATE NotificationContent SET ISENABLED = true WHERE NOTIFICATIONTYPE = 'EventReminder_Notify'");
        }
    }
}
