/*
 * Runs the request conversation migration and data deletion tasks against seeded rows, then checks
 * the copied descriptions, the deleted rows and the global config flags they write. count and
 * config read single values, and config sets the helpdesk id on the thread around each lookup and
 * always clears it, so per-helpdesk and unbound settings can both be read. The main test starts
 * the migration through the task engine and polls until the deletion reports completion. The other
 * tests check that a refused id query throws within a time limit and that a CAN_SKIP flag keeps
 * both tasks from marking themselves completed.
 */
package com.calvodex.servicedesk.helpdesk.task;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import org.junit.jupiter.api.Test;

class RequestConversationTasksTest
{
    private static long count(String sql) throws Exception
    {
        // A query that yields no row counts as 0.
        return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ds.getAsLong(1) : 0L);
    }

    private static String config(String parameter, String category, Long helpdeskId) throws Exception
    {
        // Callers pass null for settings read without a helpdesk, such as IS_COMPLETED below.
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        try
        {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        }
        finally
        {
            // Cleared in finally, so even a failed lookup leaves no helpdesk id on the thread for
            // the next read.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Helpdesk 1: notifications 101-103 and conversation 200 (stored as notification 5404) migrate;
     * notification 104 is old but has no RequestNotification row, so it is left out of the migration (the deletion copies it before deleting);
     * 250 is recent and past the batch range, 150 and conversation 210 recent inside it, so they stay. Helpdesk 2: notification 301 has no description, so its batch fails.
     */
    @Test
    void migrationThenDeletionFromTheTaskEngine() throws Exception
    {
        TestDB.init();
        // old is 1,000,000 ms after the epoch, far outside the one-day descTimePeriod set below;
        // recent is now, inside it.
        long old = 1_000_000L, recent = System.currentTimeMillis();
        // Work order 11 belongs to helpdesk 1 and 12 to helpdesk 2; Notify_WorkOrder below ties
        // each notification to a helpdesk through them.
        TestDB.sql("INSERT INTO HelpDeskDetails (ID, NAME) VALUES (2, 'Facilities');"
            + "INSERT INTO WorkOrder (WORKORDERID, HELPDESKID) VALUES (11, 1), (12, 2);");
        // Parameters bind in order: 101 to 104 old, 250 and 150 recent, 301 old.
        TestDB.sql("INSERT INTO Notification (NOTIFICATIONID, NOTIFICATIONDATE) VALUES (101, ?), (102, ?), (103, ?), (104, ?), (250, ?), (150, ?), (301, ?)", old, old, old, old, recent, recent, old);
        TestDB.sql("INSERT INTO RequestNotification (NOTIFICATIONID, NOTIFICATIONTYPE, OLD_CONV_ID) VALUES (101, 'REQUEST', NULL), (102, 'REQUEST', NULL), (103, 'REPLY', NULL), (5404, 'conversation', 200), (301, 'REQUEST', NULL);"
            + "INSERT INTO NotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (101, 'd101'), (102, 'd102'), (103, 'd103'), (104, 'd104'), (250, 'd150'), (150, 'd150'), (301, NULL);"
            + "INSERT INTO Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (101, 11), (102, 11), (103, 11), (104, 11), (250, 11), (150, 11), (5404, 11), (301, 12);");
        TestDB.sql("INSERT INTO Conversation (CONVERSATIONID, WORKORDERID, CREATEDTIME) VALUES (200, 11, ?), (210, 11, ?)", old, recent);
        TestDB.sql("INSERT INTO ConversationDescription (CONVERSATIONID, DESCRIPTION) VALUES (200, 'c200'), (210, 'c210');");
        // descTimePeriod of 86,400,000 ms is one day, which separates the old rows from the recent
        // ones.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Conversation_Migration_Details", "Request_Conversation_Migration", "{\"descTimePeriod\": 86400000, \"1\": 5200}");

        // Only the migration is started; since the test waits for the deletion's flag, it counts
        // on the deletion following the migration.
        ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("RequestConversationMigrationTemplate"), 0, null, null, -1, null);
        // Polls at most 60 times, 500 ms apart, so about 30 seconds, before the assertions run
        // regardless.
        for (int i = 0; i < 60 && config("IS_COMPLETED", "Request_Conversation_Data_Deletion", null) == null; i++)
        {
            Thread.sleep(500);
        }
        assertEquals("true", config("IS_COMPLETED", "Request_Conversation_Migration", null));
        assertEquals("true", config("IS_COMPLETED", "Request_Conversation_Data_Deletion", null));

        // migration: descriptions copied, the conversation under its shifted id, the failed batch skipped
        assertEquals("d102", SDQueryExecutor.execQuery("SELECT DESCRIPTION FROM RequestNotificationToDesc WHERE NOTIFICATIONID = 102", ds -> ds.next() ? (String) ds.getValue(1) : null));
        assertEquals("c200", SDQueryExecutor.execQuery("SELECT DESCRIPTION FROM RequestNotificationToDesc WHERE NOTIFICATIONID = 5404", ds -> ds.next() ? (String) ds.getValue(1) : null));
        assertEquals("true", config("IS_NOTIFICATION_MIGRATION_DONE", "Request_Conversation_Migration", 1L));
        // Helpdesk 2's skip id is 301, whose null description failed its batch; helpdesk 1 has
        // none.
        assertEquals("301", config("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", 2L));
        assertNull(config("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", 1L));
        // One Notification log row, for the single failed batch.
        assertEquals(1, count("SELECT count(*) FROM SystemLog WHERE CATEGORY = 'Notification'"));

        // deletion: old rows gone once their descriptions are safe, 104 copied first, recent 250 (past the batch range) kept
        assertEquals("d104", SDQueryExecutor.execQuery("SELECT DESCRIPTION FROM RequestNotificationToDesc WHERE NOTIFICATIONID = 104", ds -> ds.next() ? (String) ds.getValue(1) : null));
        assertEquals(0, count("SELECT count(*) FROM Notification WHERE NOTIFICATIONID BETWEEN 101 AND 104"));
        assertEquals(2, count("SELECT count(*) FROM Notification WHERE NOTIFICATIONID IN (150, 250)"));
        assertEquals(0, count("SELECT count(*) FROM Conversation WHERE CONVERSATIONID = 200"));
        assertEquals(1, count("SELECT count(*) FROM Conversation WHERE CONVERSATIONID = 210"));
        // The sum is zero only if both source description tables are empty for the deleted rows.
        assertEquals(0, count("SELECT count(*) FROM NotificationToDesc WHERE NOTIFICATIONID BETWEEN 101 AND 104") + count("SELECT count(*) FROM ConversationDescription WHERE CONVERSATIONID = 200"));
    }

    /**
     * assertTimeoutPreemptively runs the call in another thread and aborts it after ten seconds,
     * so endless retries fail the test instead of hanging it; the call must throw.
     */
    @Test
    void failingIdQueryEndsTheMigrationPass()
    {
        // the database refuses the id query (another server's syntax) on every try
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(Exception.class,
            () -> new RequestConversationMigrationTask().executeQueryInRange("active_desc", null, 1L, "mssql", "")));
    }

    @Test
    void canSkipStopsBothTasks() throws Exception
    {
        TestDB.init();
        // Id 9001 is deleted in finally, so the flag does not reach other tests that share the
        // database.
        TestDB.sql("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (9001, 'RequestNotificationMigration', 'CAN_SKIP', 'true')");
        try
        {
            // Both tasks take a null context here, so the CAN_SKIP check must come before any use
            // of it.
            new RequestConversationMigrationTask().executeTask(null);
            new RequestConversationDataDeletionTask().executeTask(null);
            assertNull(config("IS_COMPLETED", "Request_Conversation_Migration", null));
            assertNull(config("IS_COMPLETED", "Request_Conversation_Data_Deletion", null));
        }
        finally
        {
            TestDB.sql("DELETE FROM GlobalConfig WHERE GLOBALCONFIGID = 9001");
        }
    }
}
