/*
 * Runs ApprovalReminderTask against a GreenMail SMTP server on a free port, then checks the mails,
 * the REMINDERCOUNT of each approval, the ApprovalHistory rows and the SystemLog entries. Before
 * each test the mailboxes, the approvals 5100–5199, the history and the system log are wiped, and
 * nine approvals are reseeded, so every test starts from the same rows. run passes the task only a
 * Schedule row, and its name decides the reminder kind: with a trailing _1, approvals of helpdesk
 * 2 are left out, and names without a numeric suffix are logged as errors.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDB;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApprovalReminderTaskTest
{
    /**
     * Started once for the class and stopped in tearDown; the port is dynamic and is published
     * through mail.smtp.port.
     */
    static GreenMail mail;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // The task reads this system property when it sends mail; failedMailLeavesCountsAndHistory
        // swaps it for a while and restores it afterwards.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // User 54 has a NULL address, so its pending approval 5107 gets no mail and no reminder
        // count.
        TestDB.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (51, 'Ann'), (52, 'Ben'), (53, 'Cy'), (54, 'Dan');"
            + "INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (51, 'ann@appr.test'), (52, 'ben@appr.test'), (53, 'cy@appr.test'), (54, NULL)");
    }

    @AfterAll
    static void tearDown()
    {
        mail.stop();
    }

    /** Ben waits in two modules, Dan has no address, 5108 is on hold, 5109 is of helpdesk 2. */
    @BeforeEach
    void approvals() throws Exception
    {
        mail.purgeEmailFromAllMailboxes();
        // All of ApprovalHistory and SystemLog is cleared, not just this range, so the count and
        // log assertions see only the current run.
        TestDB.sql("DELETE FROM ApprovalDetails WHERE APPROVALID BETWEEN 5100 AND 5199; DELETE FROM ApprovalHistory; DELETE FROM SystemLog;"
            + "INSERT INTO ApprovalDetails (APPROVALID, MODULE, ENTITYID, APPROVERID, STATUS, HELPDESKID) VALUES"
            + " (5101, 'Request', 1, 51, 'Pending', 1), (5102, 'Request', 1, 52, 'Pending', 1), (5103, 'PurchaseOrder', 2, 53, 'Pending', 1),"
            + " (5104, 'PurchaseRequest', 3, 52, 'Pending', 1), (5105, 'Change', 4, 51, 'Pending', 1), (5106, 'Release', 5, 53, 'Pending', 1),"
            + " (5107, 'Request', 6, 54, 'Pending', 1), (5108, 'Request', 7, 51, 'Clarification', 1), (5109, 'Request', 8, 52, 'Pending', 2)");
    }

    /** Runs the task for a schedule of that name, as the task engine gives it. */
    private static void run(String scheduleName) throws Exception
    {
        // Only SCHEDULE_ID and SCHEDULE_NAME are set; the task engine's other schedule columns are
        // left empty.
        DataObject input = new DataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_ID", 1L);
        schedule.set("SCHEDULE_NAME", scheduleName);
        input.addRow(schedule);
        new ApprovalReminderTask().executeTask(new TaskContext(1L, input));
    }

    /** The mailbox of the address (blind copies carry no recipient header to search). */
    private static List<StoredMessage> mails(String address) throws Exception
    {
        // GreenMail has no user for an address that never received mail, so null becomes an empty
        // list instead of an exception.
        GreenMailUser user = mail.getUserManager().getUserByEmail(address);
        return user == null ? List.of() : mail.getManagers().getImapHostManager().getInbox(user).getMessages();
    }

    /** The approvals reminded once. */
    private static String reminded() throws Exception
    {
        // string_agg over zero rows yields NULL, which is why the tests assert null when nothing
        // was reminded.
        return TestDB.query("SELECT string_agg(APPROVALID::text, ' ' ORDER BY APPROVALID) FROM ApprovalDetails WHERE APPROVALID BETWEEN 5100 AND 5199 AND REMINDERCOUNT = 1");
    }

    @Test
    void approvalScheduleMailsEachPendingApproverOnce() throws Exception
    {
        run("ApprovalReminderSchedule_1");
        // One mail for each approver with an address: 51 for 5101 and 5105, 52 for 5102 and 5104,
        // 53 for 5103 and 5106. Approval 5107 has no address, 5108 is on hold and 5109 belongs to
        // helpdesk 2.
        assertEquals(3, mail.getReceivedMessages().length);
        assertEquals(1, mails("ben@appr.test").size());
        assertEquals(1, mails("cy@appr.test").size());
        assertEquals("Reminder: approvals are waiting for your decision", mails("ann@appr.test").get(0).getMimeMessage().getSubject());
        assertEquals("5101 5102 5103 5104 5105 5106", reminded());
        // History is written per entity and lists every address reminded for it; entity 1 has two
        // approvers and so gets one joint row.
        assertEquals("Request 1 Approval reminder sent to ann@appr.test, ben@appr.test|PurchaseOrder 2 Approval reminder sent to cy@appr.test",
            TestDB.query("SELECT string_agg(MODULE || ' ' || ENTITYID || ' ' || DESCRIPTION, '|' ORDER BY ENTITYID) FROM ApprovalHistory WHERE ENTITYID < 3"));
        // Six approvals were reminded, but there are five history rows, one for each of entities 1
        // to 5.
        assertEquals("5", TestDB.query("SELECT count(*) FROM ApprovalHistory"));
        assertEquals("Approval Reminder INFO", TestDB.query("SELECT MODULE || ' ' || DETAILS FROM SystemLog"));
    }

    @Test
    void clarificationScheduleRemindsOfRequestsOnHold() throws Exception
    {
        // The clarification schedule reminds only the approval in Clarification status, which is
        // 5108.
        run("ClarificationReminderSchedule_1");
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("Reminder: approvals on hold for clarification", mails("ann@appr.test").get(0).getMimeMessage().getSubject());
        assertEquals("5108", reminded());
        assertEquals("Clarification reminder sent to ann@appr.test", TestDB.query("SELECT DESCRIPTION FROM ApprovalHistory"));
        assertEquals("Approval Clarification Reminder INFO", TestDB.query("SELECT MODULE || ' ' || DETAILS FROM SystemLog"));
    }

    @Test
    void disabledModulesAreLeftOut() throws Exception
    {
        // With Purchase off, 5103 and 5104 drop out; with ChangeModule off, both the Change
        // approval 5105 and the Release approval 5106 drop out. That leaves two mails and none for
        // user 53.
        TestDB.sql("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES (5101, 'Module', 'Purchase', 'false', 1), (5102, 'Module', 'ChangeModule', 'false', 1)");
        try
        {
            run("ApprovalReminderSchedule_1");
        }
        finally
        {
            // The configuration is removed even on failure, so later tests see every module
            // enabled.
            TestDB.sql("DELETE FROM GlobalConfig WHERE GLOBALCONFIGID IN (5101, 5102)");
        }
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals(0, mails("cy@appr.test").size());
        assertEquals("5101 5102", reminded());
    }

    @Test
    void failedMailLeavesCountsAndHistory() throws Exception
    {
        String port = System.getProperty("mail.smtp.port");
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so every send fails.
        try (ServerSocket unused = new ServerSocket(0))
        {
            System.setProperty("mail.smtp.port", String.valueOf(unused.getLocalPort()));
        }
        try
        {
            run("ApprovalReminderSchedule_1");
        }
        finally
        {
            System.setProperty("mail.smtp.port", port);
        }
        // A failed send leaves REMINDERCOUNT and ApprovalHistory untouched, yet an INFO entry is
        // still logged.
        assertNull(reminded());
        assertEquals("0", TestDB.query("SELECT count(*) FROM ApprovalHistory"));
        assertEquals("Approval Reminder INFO", TestDB.query("SELECT MODULE || ' ' || DETAILS FROM SystemLog"));
    }

    @Test
    void malformedScheduleNamesAreLoggedAsErrors() throws Exception
    {
        // Neither name ends in a numeric suffix; each run logs one ERROR and sends nothing.
        run("ApprovalReminderSchedule");
        run("ApprovalReminderSchedule_one");
        assertEquals(0, mail.getReceivedMessages().length);
        assertNull(reminded());
        assertEquals("Approval Reminder ERROR 2", TestDB.query("SELECT MODULE || ' ' || DETAILS || ' ' || count(*) FROM SystemLog GROUP BY MODULE, DETAILS"));
    }
}
