package com.calvodex.servicedesk.optood;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.standins.CloudImportServer;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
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

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        home = Files.createTempDirectory("optood-home");
        Files.createDirectories(home.resolve("bin"));
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.resolve("bin").toString());
        cloud = CloudImportServer.start(0);
        System.setProperty("optood.US.domain.url", "http://localhost:" + cloud.getAddress().getPort());
        System.setProperty("optood.US.accounts.url", "http://localhost:" + cloud.getAddress().getPort());
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        cloud.stop(0);
        System.setProperty("user.dir", userDir);
        System.clearProperty("optood.US.domain.url");
        System.clearProperty("optood.US.accounts.url");
        deleteTree(home);
    }

    static void deleteTree(Path dir) throws Exception
    {
        if (Files.exists(dir))
        {
            Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A running migration of no data yet into a new portal, both schedules enabled. */
    static void reset(long maxZipSize) throws Exception
    {
        deleteTree(home.resolve("Conversion"));
        TestDB.sql("DELETE FROM WorkOrder; DELETE FROM Notes; DELETE FROM SDeskAttachment; DELETE FROM WorkOrderAttachment; DELETE FROM SystemLog"
            + "; DELETE FROM OPToODZipDetails; DELETE FROM OPtoODZipFailureDetails; DELETE FROM OauthCredential"
            + "; INSERT INTO OauthCredential (CREDENTIAL_ID, CLIENT_ID, CLIENT_SECRET) VALUES (1, 'optood-client', 'optood-secret')"
            + "; UPDATE OPToODEntityDetails SET STATUS = 0, TOTAL_COUNT = NULL, PROCESSED_COUNT = NULL, LAST_PROCESSED_ID = NULL, FAILURE_COUNT = NULL, FAILED_IDS = NULL"
            + "; UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'US', CLOUD_PORTAL_NAME = 'p" + System.nanoTime() + "', CREDENTIAL_ID = 1, MIGRATION_STATUS = 1, START_TIME = 1, MAX_ZIP_SIZE = " + maxZipSize
            + "; UPDATE Schedule SET STATUS = 'ENABLED' WHERE SCHEDULE_ID IN (1101, 1102)");
    }

    static void request(long id, String title, String description) throws Exception
    {
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, HELPDESKID, TITLE, DESCRIPTION, CREATEDTIME) VALUES (" + id + ", 1, '" + title + "', '" + description + "', 1)");
    }

    static void file(String path, long size) throws Exception
    {
        File file = home.resolve(path).toFile();
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            raf.setLength(size);
        }
    }

    static void attach(long woId, long id, String name, long size) throws Exception
    {
        file("fileAttachments/Request/" + woId + "/" + name, size);
        TestDB.sql("INSERT INTO SDeskAttachment VALUES (" + id + ", '" + name + "', 'Request/" + woId + "/" + name + "'); INSERT INTO WorkOrderAttachment VALUES (" + woId + ", " + id + ")");
    }

    static Object value(String sql) throws Exception
    {
        return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ds.getValue(1) : null);
    }

    /** Runs the schedule's task (at most 20 times) until it suspends its schedule. */
    static void run(boolean upload) throws Exception
    {
        for (int i = 0; i < 20 && AdminUtil.getInstance().isScheduleEnabled(upload ? "OPToODDataUploadTemplate" : "OPToODZipCreationTemplate"); i++)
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

    /** The entries of each zip (JSON files with their text, other files with ""). */
    static List<Map<String, String>> zips() throws Exception
    {
        List<Map<String, String>> zips = new ArrayList<>();
        File[] files = home.resolve("Conversion/Zip_Files").toFile().listFiles();
        for (File file : files == null ? new File[0] : files)
        {
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath())))
            {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                {
                    entries.put(e.getName(), e.getName().endsWith(".json") ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "");
                }
            }
            zips.add(entries);
        }
        return zips;
    }

    static Map<String, String> zipWith(String entry) throws Exception
    {
        return zips().stream().filter(z -> z.containsKey(entry)).findFirst().orElse(null);
    }

    @Test
    void zipCreationPacksRequestsNotesImagesAndAttachmentsAcrossZips() throws Exception
    {
        reset(600);
        request(501, "Printer down", "<p>See <img src=\"/inlineimages/WorkOrder/501/shot.png\"></p>");
        file("inlineimages/WorkOrder/501/shot.png", 10);
        TestDB.sql("INSERT INTO Notes VALUES (601, 501, 'Restarted', 1)");
        request(502, "Share access", "");
        attach(502, 701, "a.bin", 25000000);
        attach(502, 702, "b.bin", 25000000);
        attach(502, 703, "big.bin", 48000001);
        request(503, "VPN", "");
        run(false);

        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate"));
        assertEquals("2,2", value("SELECT string_agg(STATUS::text, ',' ORDER BY ENTITY_ID) FROM OPToODEntityDetails WHERE PARENT_ENTITY_NAME IS NULL"));
        assertEquals(4L, value("SELECT COUNT(*) FROM OPToODZipDetails WHERE ENTITY_ID = 1"));
        assertEquals(3L, ((Number) value("SELECT SUM(ENTITY_COUNT) FROM OPToODZipDetails WHERE ENTITY_ID = 1")).longValue());
        assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'isAlreadyPaused'"));

        Map<String, String> first = zipWith("request_501.json");
        assertTrue(new JSONObject(first.get("request_501.json")).getJSONObject("request").getString("description").contains("src=\"request/501/0.png\""));
        assertTrue(first.containsKey("request/501/0.png"));
        assertEquals("requests/501/notes", new JSONObject(first.get("note_601.json")).getJSONObject("meta").getString("url"));

        Map<String, String> partOne = zipWith("requests/502/attachments/701/a.bin");
        Map<String, String> partTwo = zipWith("requests/502/attachments/702/b.bin");
        assertNotSame(partOne, partTwo);
        assertFalse(new JSONObject(partOne.get("attachment_request_502.json")).getJSONObject("meta").getBoolean("isPartiallyAdded"));
        assertTrue(new JSONObject(partTwo.get("attachment_request_502.json")).getJSONObject("meta").getBoolean("isPartiallyAdded"));
        assertNull(zipWith("requests/502/attachments/703/big.bin"));
        assertNotNull(zipWith("post_migration.json"));
    }

    @Test
    void uploadImportsTheZipsAndCompletesWithTheFailedRecord() throws Exception
    {
        reset(400);
        request(511, "Mail quota", "");
        TestDB.sql("INSERT INTO Notes VALUES (611, 511, 'Asked', 1)");
        request(512, "Laptop", "");
        request(513, "x".repeat(300), "");
        TestDB.sql("INSERT INTO Notes VALUES (613, 513, 'Lost', 1)");
        run(false);
        run(true);

        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate"));
        assertEquals("3|3|513|1", value("SELECT concat_ws('|', STATUS, PROCESSED_COUNT, FAILED_IDS, FAILURE_COUNT) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        assertEquals(0, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        assertEquals(1L, value("SELECT COUNT(*) FROM OauthCredential"));
        assertEquals("Migration completed", value("SELECT MESSAGE FROM SystemLog WHERE USERID = 2"));
        String failedZip = (String) value("SELECT ZIP_NAME FROM OPToODZipDetails WHERE STATUS = 4");
        assertEquals(1L, value("SELECT COUNT(*) FROM OPToODZipDetails"));
        assertTrue(home.resolve("Conversion/ImportFailed/" + failedZip).toFile().isFile());
        assertEquals(0, zips().size());
    }

    @Test
    void stopRequestEndsZipCreationAndUploadsDrain() throws Exception
    {
        reset(300);
        request(521, "One", "");
        request(522, "Two", "");
        ZipCreator.getInstance().startZipCreation();
        TestDB.sql("UPDATE OPToODCoreConfig SET MIGRATION_STATUS = 2");
        ZipCreator.getInstance().startZipCreation();

        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate"));
        assertEquals("ZIP Creation Stopped", value("SELECT MESSAGE FROM SystemLog"));
        assertEquals("1|521", value("SELECT concat_ws('|', STATUS, LAST_PROCESSED_ID) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        run(true);
        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate"));
        assertEquals("1|1", value("SELECT concat_ws('|', STATUS, PROCESSED_COUNT) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        assertEquals(2, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
    }

    @Test
    void failuresAreRetriedFourTimesThenHaltAndAnInvalidDataCenterIsNotCounted() throws Exception
    {
        reset(100000);
        request(531, "Fine", "");
        request(532, " ", "");
        TestDB.sql("UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'XX'");
        for (int i = 0; i < 4; i++)
        {
            assertEquals("Invalid ServiceDesk Plus Cloud DataCenter", assertThrows(Exception.class, () -> ZipCreator.getInstance().startZipCreation()).getMessage());
            assertThrows(Exception.class, () -> ZipUploader.getInstance().startZipUploading());
        }
        TestDB.sql("UPDATE OPToODCoreConfig SET CLOUD_DATA_CENTER = 'US'");
        for (int i = 0; i < 3; i++)
        {
            ZipCreator.getInstance().startZipCreation();
            assertEquals(1, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        }
        assertEquals("1|531", value("SELECT concat_ws('|', z.ENTITY_COUNT, e.LAST_PROCESSED_ID) FROM OPToODZipDetails z JOIN OPToODEntityDetails e ON e.ENTITY_ID = z.ENTITY_ID"));
        ZipCreator.getInstance().startZipCreation();
        assertEquals(4, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate"));
        assertEquals("INVALID_DATA", value("SELECT REASON FROM OPtoODZipFailureDetails"));

        TestDB.sql("UPDATE OPToODCoreConfig SET MIGRATION_STATUS = 1");
        System.setProperty("optood.US.domain.url", "http://localhost:1");
        try
        {
            for (int i = 0; i < 4; i++)
            {
                assertEquals(1, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
                ZipUploader.getInstance().startZipUploading();
            }
        }
        finally
        {
            System.setProperty("optood.US.domain.url", "http://localhost:" + cloud.getAddress().getPort());
        }
        assertEquals(4, value("SELECT MIGRATION_STATUS FROM OPToODCoreConfig"));
        assertFalse(AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate"));

        ZipUploader.getInstance().deleteAllZip();
        assertEquals(0, zips().size());
        assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM OPToODZipDetails) + (SELECT COUNT(*) FROM OPtoODZipFailureDetails)"));
    }

    @Test
    void imagePathsOutsideTheHomeAreSkipped() throws Exception
    {
        reset(100000);
        Path outside = home.resolveSibling(home.getFileName() + "-outside.png");
        Files.write(outside, new byte[]{1});
        try
        {
            request(541, "Screens", "<img src=\"/inlineimages/a.png\"><img src=\"/inlineimages/../../" + outside.getFileName() + "\"><img src=\"/mediaFiles/m.png\">");
            file("inlineimages/a.png", 1);
            file("fileAttachments/mediaFiles/m.png", 1);
            run(false);
        }
        finally
        {
            Files.delete(outside);
        }
        Map<String, String> zip = zipWith("request_541.json");
        assertTrue(zip.containsKey("request/541/0.png"));
        assertFalse(zip.containsKey("request/541/1.png"));
        assertTrue(zip.containsKey("request/541/2.png"));
    }

    @Test
    void elementsGoInBatchesAndFailedRecordsArePaged() throws Exception
    {
        reset(50000000);
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) SELECT g, repeat('s', 251) FROM generate_series(1001, 1120) g");
        run(false);
        assertEquals("120|1120", value("SELECT concat_ws('|', z.ENTITY_COUNT, e.LAST_PROCESSED_ID) FROM OPToODZipDetails z JOIN OPToODEntityDetails e ON e.ENTITY_ID = z.ENTITY_ID WHERE e.ENTITY_ID = 1"));
        run(true);
        assertEquals("3|120", value("SELECT concat_ws('|', STATUS, FAILURE_COUNT) FROM OPToODEntityDetails WHERE ENTITY_ID = 1"));
        String failedIds = (String) value("SELECT FAILED_IDS FROM OPToODEntityDetails WHERE ENTITY_ID = 1");
        assertEquals(120, failedIds.split(",").length);
        assertTrue(failedIds.startsWith("1001,") && failedIds.endsWith(",1120"));
    }
}
