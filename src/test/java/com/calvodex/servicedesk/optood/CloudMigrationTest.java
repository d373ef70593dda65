/*
 * Runs ZipCreator and ZipUploader end to end against a local HTTP server from CloudImportServer.
 * The file attachments, inline images and the Conversion folder all resolve under a temporary
 * home. Each test calls reset, inserts work orders, notes and attachments, then runs creation and
 * upload through run until each schedule is disabled. It then checks OPToODEntityDetails,
 * OPToODZipDetails, OPToODCoreConfig, SystemLog and the zips on disk. The database, home and
 * server are shared by the tests, and the system properties set in setUp are restored or cleared
 * in tearDown.
 */
package com.calvodex.servicedesk.optood;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.standins.CloudImportServer;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cloud migration in a home of its own (user.dir = <home>/bin) against the cloud stand-in. */
class CloudMigrationTest
{
    static Path home;
    static String userDir;
    static HttpServer cloud;
    static String cloudUrl;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        home = Files.createTempDirectory("optood-home");
        Files.createDirectories(home.resolve("bin"));
        // Keeps the original user.dir so tearDown can put it back for the test classes that
        // follow.
        userDir = System.getProperty("user.dir");
        // Set before any migration code runs, so that paths such as Conversion and fileAttachments
        // resolve under home rather than the working directory.
        System.setProperty("user.dir", home.resolve("bin").toString());
        cloud = CloudImportServer.start(0);
        cloudUrl = "http://localhost:" + cloud.getAddress().getPort();
        // Data center US, which reset configures, is pointed at the local server for both its
        // domain and accounts URLs.
        System.setProperty("optood.US.domain.url", cloudUrl);
        System.setProperty("optood.US.accounts.url", cloudUrl);
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        cloud.stop(0);
        System.setProperty("user.dir", userDir);
        System.clearProperty("optood.US.domain.url");
        System.clearProperty("optood.US.accounts.url");
        delete(home);
    }

    static void delete(Path dir) throws Exception
    {
        if (dir.toFile().exists())
        {
            // Reverse order deletes children before their directory, because File.delete does not
            // remove a non-empty directory.
            Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A running migration of no data yet into a new portal, both schedules enabled. */
    static void reset(long maxZipSize) throws Exception
    {
        // Dropping Conversion removes the zips of earlier tests, so zips() sees only this test's
        // files.
        delete(home.resolve("Conversion"));
        // Clears all migration data and returns every entity row to status 0 with no counts or
        // failures. It leaves exactly one credential, whose CREDENTIAL_ID 1 the core config then
        // refers to.
        TestDB.sql("DELETE FROM WorkOrder; DELETE FROM Notes; DELETE FROM SDeskAttachment; DELETE FROM WorkOrderAttachment; DELETE FROM SystemLog"
            + "; DELETE FROM OPToODZipDetails; DELETE FROM OPtoODZipFailureDetails; DELETE FROM OauthCredential"
            + "; INSERT INTO OauthCredential (CREDENTIAL_ID, CLIENT_ID, CLIENT_SECRET) VALUES (1, 'optood-client', 'optood-secret')"
            + "; UPDATE OPToODEntityDetails SET IS_ADMIN_ENTITY = false, STATUS = 0, TOTAL_COUNT = NULL, PROCESSED_COUNT = NULL, LAST_PROCESSED_ID = NULL, FAILURE_COUNT = NULL, FAILED_IDS = NULL");
        // nanoTime gives each reset a portal name not used before. MAX_ZIP_SIZE is the only value
        // that varies between tests.
        TestDB.sql("UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'US', CLOUD_PORTAL_NAME = ?, CREDENTIAL_ID = 1, MIGRATION_STATUS = 1, START_TIME = 1, MAX_ZIP_SIZE = ?",
            "p" + System.nanoTime(), maxZipSize);
        TestDB.sql("UPDATE Schedule SET STATUS = 'ENABLED' WHERE SCHEDULE_ID IN (1101, 1102)");
    }

    static void request(long id, String title, String description) throws Exception
    {
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION) VALUES (?, ?, ?)", id, title, description);
    }

    /**
     * setLength makes a file of the requested size without writing its content, so multi-megabyte
     * attachments cost no real data. Missing parent directories are created first.
     */
    static void file(String path, long size) throws Exception
    {
        home.resolve(path).getParent().toFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(home.resolve(path).toFile(), "rw"))
        {
            raf.setLength(size);
        }
    }

    /**
     * The file goes under fileAttachments/R, while the SDeskAttachment row stores the path
     * relative to fileAttachments.
     */
    static void attach(long woId, long id, String name, long size) throws Exception
    {
        file("fileAttachments/R/" + name, size);
        TestDB.sql("INSERT INTO SDeskAttachment VALUES (?, ?, ?)", id, name, "R/" + name);
        TestDB.sql("INSERT INTO WorkOrderAttachment VALUES (?, ?)", woId, id);
    }

    static Object value(String sql) throws Exception
    {
        // The first column of the first row, or null when the query returns no rows.
        return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ds.getValue(1) : null);
    }

    static boolean enabled(boolean upload) throws Exception
    {
        return AdminUtil.getInstance().isScheduleEnabled(upload ? "OPToODDataUploadTemplate" : "OPToODZipCreationTemplate");
    }

    /** Runs the schedule's task (at most 20 times) until it suspends its schedule. */
    static void run(boolean upload) throws Exception
    {
        // Stops once the task has disabled its schedule. The limit of 20 keeps a schedule that
        // never disables itself from looping forever.
        for (int i = 0; i < 20 && enabled(upload); i++)
        {
            if (upload)
            {
                ZipUploader.getInstance().startZipUploading();
                Thread.sleep(300);
            }
            else
            {
                ZipCreator.getInstance().startZipCreation();
            }
        }
    }

    /** The entries of each zip waiting in Zip_Files (JSON files with their text, others with ""). */
    static List<Map<String, String>> zips() throws Exception
    {
        List<Map<String, String>> zips = new ArrayList<>();
        for (File file : home.resolve("Conversion/Zip_Files").toFile().listFiles())
        {
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath())))
            {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                {
                    // Only .json entries are read. Others are recorded with an empty string, so
                    // tests can still check their presence by name.
                    entries.put(e.getName(), e.getName().endsWith(".json") ? new String(in.readAllBytes()) : "");
                }
            }
            zips.add(entries);
        }
        return zips;
    }

    static Map<String, String> zipWith(String entry) throws Exception
    {
        // Null when no zip holds the entry, which assertNull relies on.
        return zips().stream().filter(z -> z.containsKey(entry)).findFirst().orElse(null);
    }

    static JSONObject json(Map<String, String> zip, String entry)
    {
        return new JSONObject(zip.get(entry));
    }

    @Test
    void zipCreationPacksRequestsNotesImagesAndAttachmentsAcrossZips() throws Exception
    {
        reset(600);
        // A file beside home, which the ../../ image path below reaches. It is deleted after the
        // run.
        Path outside = home.resolveSibling(home.getFileName() + "-outside.png");
        Files.write(outside, new byte[]{1});
        // Three images in order: one under inlineimages, one whose path leaves the home, and one
        // found under fileAttachments/mediaFiles.
        request(501, "Printer down", "<img src=\"/inlineimages/a.png\"><img src=\"/inlineimages/../../" + outside.getFileName() + "\"><img src=\"/mediaFiles/m.png\">");
        file("inlineimages/a.png", 10);
        file("fileAttachments/mediaFiles/m.png", 10);
        TestDB.sql("INSERT INTO Notes VALUES (601, 501, 'Restarted', 1)");
        request(502, "Share access", "");
        // a.bin and b.bin of 25000000 bytes each, and big.bin of 48000001 bytes, all on request
        // 502.
        attach(502, 701, "a.bin", 25000000);
        attach(502, 702, "b.bin", 25000000);
        attach(502, 703, "big.bin", 48000001);
        request(503, "VPN", "");
        run(false);
        Files.delete(outside);

        assertFalse(enabled(false));
        // Both top-level entities end with status 2.
        assertEquals("2,2", value("SELECT string_agg(STATUS::text, ',') FROM OPToODEntityDetails WHERE PARENT_ENTITY_NAME IS NULL"));
        // Entity 1 has four zips, and their ENTITY_COUNT values add up to three, one for each
        // request.
        assertEquals("4|3", value("SELECT COUNT(*) || '|' || SUM(ENTITY_COUNT) FROM OPToODZipDetails WHERE ENTITY_ID = 1"));
        // Finishing zip creation leaves isAlreadyPaused set to true in GlobalConfig.
        assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'isAlreadyPaused'"));
        Map<String, String> first = zipWith("request_501.json");
        // The image src in the description is rewritten to the path of its entry inside the zip.
        assertTrue(json(first, "request_501.json").getJSONObject("request").getString("description").contains("src=\"request/501/0.png\""));
        // Images are numbered in their order; one resolving outside the home is left out.
        assertTrue(first.containsKey("request/501/0.png") && first.containsKey("request/501/2.png"));
        assertFalse(first.containsKey("request/501/1.png"));
        assertEquals("requests/501/notes", json(first, "note_601.json").getJSONObject("meta").getString("url"));
        // The second attachment doesn't fit beside the first: the rest goes on in the next zip.
        Map<String, String> partOne = zipWith("requests/502/attachments/701/a.bin");
        Map<String, String> partTwo = zipWith("requests/502/attachments/702/b.bin");
        assertFalse(json(partOne, "attachment_request_502.json").getJSONObject("meta").getBoolean("isPartiallyAdded"));
        assertTrue(json(partTwo, "attachment_request_502.json").getJSONObject("meta").getBoolean("isPartiallyAdded"));
        // big.bin is packed in no zip at all, while post_migration.json is present once creation
        // ends.
        assertNull(zipWith("requests/502/attachments/703/big.bin"));
        assertNotNull(zipWith("post_migration.json"));
    }

    @Test
    void uploadImportsTheZipsAndCompletesWithTheFailedRecord() throws Exception
    {
        reset(400);
        // an admin-only migration; the failed records of 510's zip, done before the entity, count too
        TestDB.sql("UPDATE OPToODEntityDetails SET IS_ADMIN_ENTITY = true");
        request(510, "y".repeat(300), "");
        request(511, "Mail quota", "");
        // Note 613 belongs to request 513, whose record is expected to fail.
        TestDB.sql("INSERT INTO Notes VALUES (611, 511, 'Asked', 1), (613, 513, 'Lost', 1)");
        request(512, "Laptop", "");
        request(513, "x".repeat(300), "");
        run(false);
        run(true);

        assertFalse(enabled(true));
        // The entity ends with status 3 and four processed. The two requests with 300-character
        // titles, 510 and 513, are the failed IDs, and the failure count is 2.
        assertEquals("3|4|510,513|2", value("SELECT concat_ws('|', STATUS, PROCESSED_COUNT, FAILED_IDS, FAILURE_COUNT) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        // On completion MIGRATION_STATUS is 0, the credential row is still there, and the
        // completion message is logged under USERID 2.
        assertEquals("0|1|Migration completed", value("SELECT concat_ws('|', MIGRATION_STATUS, (SELECT COUNT(*) FROM OauthCredential), (SELECT MESSAGE FROM SystemLog WHERE USERID = 2)) FROM OPToODCoreConfig"));
        assertEquals(2L, value("SELECT COUNT(*) FROM OPToODZipDetails"));
        // The zip whose row has status 4 is moved to ImportFailed, and Zip_Files is left empty.
        assertTrue(home.resolve("Conversion/ImportFailed/" + value("SELECT ZIP_NAME FROM OPToODZipDetails WHERE STATUS = 4")).toFile().isFile());
        assertEquals(0, zips().size());
    }

    @Test
    void stopRequestEndsZipCreationAndUploadsDrain() throws Exception
    {
        // With this size, the first run packs only request 521.
        reset(300);
        request(521, "One", "");
        request(522, "Two", "");
        ZipCreator.getInstance().startZipCreation();
        // Changed between the two runs, so the second run sees the stop request, disables creation
        // and logs the stop.
        TestDB.sql("UPDATE OPToODCoreConfig SET MIGRATION_STATUS = 2");
        ZipCreator.getInstance().startZipCreation();

        assertFalse(enabled(false));
        assertEquals("ZIP Creation Stopped", value("SELECT MESSAGE FROM SystemLog"));
        run(true);
        assertFalse(enabled(true));
        // Upload then drains the one zip: status 1, one processed, last ID 521, and
        // MIGRATION_STATUS stays 2.
        assertEquals("1|1|521|2", value("SELECT concat_ws('|', STATUS, PROCESSED_COUNT, LAST_PROCESSED_ID, (SELECT MIGRATION_STATUS FROM OPToODCoreConfig)) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
    }

    @Test
    void fourFailuresInARowHaltAndAnInvalidDataCenterIsNotCounted() throws Exception
    {
        // Large enough for both requests to fit in one zip.
        reset(100000);
        request(531, "Fine", "");
        // A request with a blank title, which is what makes each creation run below record
        // INVALID_DATA.
        request(532, " ", "");
        TestDB.sql("UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'XX'");
        for (int i = 0; i < 4; i++)
        {
            assertEquals("Invalid ServiceDesk Plus Cloud DataCenter", assertThrows(Exception.class, () -> ZipCreator.getInstance().startZipCreation()).getMessage());
            assertThrows(Exception.class, () -> ZipUploader.getInstance().startZipUploading());
        }
        TestDB.sql("UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'US'");
        for (int i = 0; i < 4; i++)
        {
            assertEquals(1, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
            // Each run with data center US fails on request 532. After the fourth in a row,
            // MIGRATION_STATUS becomes 4 and creation is disabled.
            ZipCreator.getInstance().startZipCreation();
        }
        assertEquals(4, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        assertFalse(enabled(false));
        // Only request 531 is zipped and recorded as last processed, and the failure reason stored
        // is INVALID_DATA.
        assertEquals("1|531|INVALID_DATA", value("SELECT concat_ws('|', ENTITY_COUNT, LAST_PROCESSED_ID, (SELECT REASON FROM OPtoODZipFailureDetails)) FROM OPToODZipDetails, OPToODEntityDetails WHERE ENTITY_NAME = 'request'"));

        TestDB.sql("UPDATE OPToODCoreConfig SET MIGRATION_STATUS = 1");
        // failed runs 0-2 and 4-7, a good run 3 between them: only the fourth failure in a row halts
        for (int i = 0; i < 8; i++)
        {
            assertEquals(1, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
            // Port 1 on localhost makes every upload except run 3 fail to connect.
            System.setProperty("optood.US.domain.url", i == 3 ? cloudUrl : "http://localhost:1");
            ZipUploader.getInstance().startZipUploading();
        }
        System.setProperty("optood.US.domain.url", cloudUrl);
        assertEquals(4, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        assertFalse(enabled(true));

        // Removes the zip files and clears both OPToODZipDetails and OPtoODZipFailureDetails.
        ZipUploader.getInstance().deleteAllZip();
        assertEquals(0, zips().size());
        assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM OPToODZipDetails) + (SELECT COUNT(*) FROM OPtoODZipFailureDetails)"));
    }

    @Test
    void elementsGoInBatchesAndFailedRecordsArePaged() throws Exception
    {
        reset(50000000);
        // 120 requests, IDs 1001 to 1120, each with a 251-character title.
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) SELECT g, repeat('s', 251) FROM generate_series(1001, 1120) g");
        run(false);
        // All 120 requests fit one zip of this size, with 1120 as the last processed ID.
        assertEquals("120|1120", value("SELECT concat_ws('|', z.ENTITY_COUNT, e.LAST_PROCESSED_ID) FROM OPToODZipDetails z JOIN OPToODEntityDetails e ON e.ENTITY_ID = z.ENTITY_ID"));
        run(true);
        // Every record fails on upload, so the failure count is 120.
        assertEquals("3|120", value("SELECT concat_ws('|', STATUS, FAILURE_COUNT) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        String failedIds = (String) value("SELECT FAILED_IDS FROM OPToODEntityDetails WHERE ENTITY_ID = 1");
        // All 120 failed IDs are kept, in ID order from 1001 to 1120.
        assertEquals(120, failedIds.split(",").length);
        assertTrue(failedIds.startsWith("1001,") && failedIds.endsWith(",1120"));
    }
}
