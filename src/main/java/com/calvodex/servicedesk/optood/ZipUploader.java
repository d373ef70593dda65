/*
 * Runs one pass of a scheduled migration upload job; the pass first polls the remote import status
 * of each zip already uploaded, then uploads zips that are waiting, then decides whether to
 * suspend the "OPToODDataUploadTemplate" schedule, finish the migration or pause it. Each
 * completed import adds the zip's entity count to its entity's processed count. Once that count
 * reaches the entity's total, failed record IDs are gathered from the import history and the
 * entity is marked completed. Zip files live under Conversion/Zip_Files in the parent of the
 * working directory. The single instance keeps a request counter and a retry counter across
 * passes.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.UploadUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipUploader {

    private static Logger logger = Logger.getLogger(ZipUploader.class.getName());
    /**
     * Created on the first getInstance call and reused afterwards, so the instance fields below
     * carry over from one pass to the next.
     */
    private static ZipUploader instance = null;
    /**
     * Parent of the working directory, with a trailing separator, so the paths built below read
     * like rootDir + "Conversion" + ...
     */
    private static String rootDir = System.getProperty("user.dir")
            + File.separator + ".." + File.separator;

    /**
     * Set only in getInstance together with instance; the private constructor means
     * startZipUploading can only run after this is assigned.
     */
    private static UploadUtil uploadUtil = null;
    /**
     * Running sum of the remote entity_count for completed "request" imports; it is only logged,
     * and reset to 0 when the migration completes.
     */
    private long reqEntityCount;
    /**
     * Consecutive failed passes, from 0 to 3; reset to 0 at the end of every pass that throws
     * nothing.
     */
    private long noOfMigrationRetry = 0;

    private ZipUploader() {
        logger.log(Level.INFO, "ZipUploader instantiated");
    }

    public static ZipUploader getInstance() throws Exception {
        if (instance == null) {
            instance = new ZipUploader();
            uploadUtil = UploadUtil.getInstance();
        }
        return instance;
    }

    public void startZipUploading() throws Exception {
        logger.log(Level.INFO, "ZipUploader startZipUploading() instantiated");
        OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
        // This check sits outside the try, so an unknown data center throws to the caller and does
        // not count toward the retry limit.
        if (!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(coreConf.getCloudDataCenter())) {
            throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
        }
        try {
            ArrayList<HashMap<String, Object>> ListOfPendingZips = ZipDataUtil.getInstance().getListOfPendingZips();
            logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfPendingZips:"+ListOfPendingZips.size());
            for (HashMap<String, Object> hashMap : ListOfPendingZips) {
                Long ackId = (Long) hashMap.get("ACK_ID");
                Long zipId = (Long) hashMap.get("ZIP_ID");
                Long entityId = (Long) hashMap.get("ENTITY_ID");
                Long entityCount = (Long) hashMap.get("ENTITY_COUNT");
                String zipName = (String) hashMap.get("ZIP_NAME");
                logger.log(Level.INFO, "ZipUploader StartZipUploading() Pending Zip Info -->"+hashMap.toString());
                // A response without an "import" key, or one whose status is not COMPLETED, leaves
                // the zip pending, and it is polled again next pass.
                JSONObject output = getZipUploadStatus(ackId);
                if (output != null && output.has("import")) {
                    output = output.getJSONObject("import");
                    String status = output.get("status").toString();
                    // The pattern has no regex metacharacters, so this is an exact match on the
                    // whole string "COMPLETED".
                    if (status.matches("COMPLETED")) {
                        logger.log(Level.INFO, "ZipUploader Zip import Status is Completed");
                        // addl_job_details arrives as a JSON string inside the response, so it is
                        // parsed again before reading the result summary.
                        Long importFailedCount = new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("import_failed_count");
                        EntityDetailsForm entityDetails = EntityMetaDataHandler.getInstance().getEntityByEntityId(entityId);

                        // A null processed count is treated as 0, so the addition below does not
                        // unbox a null.
                        if (entityDetails.getProcessedCount() == null) {
                            entityDetails.setProcessedCount(0L);
                        }
                        if(entityDetails.getEntityName().equals("request")){
                            reqEntityCount +=  new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("entity_count");
                        }
                        logger.log(Level.INFO, "ZipUploader StartZipUploading() entityName->"+ entityDetails.getEntityName());
                        logger.log(Level.INFO, "ZipUploader StartZipUploading() BeforeSetProcessedCount Processedcount"+ entityDetails.getProcessedCount());
                        logger.log(Level.INFO, "ZipUploader StartZipUploading() BeforeSetProcessedCount entitycount" +entityCount);
                        // The local ENTITY_COUNT of the zip is added, not the remote count: with a
                        // total of 250 and zips of 100, 100 and 50, the entity completes when the
                        // third zip's import is seen.
                        entityDetails.setProcessedCount(entityDetails.getProcessedCount() + entityCount);

                        logger.log(Level.INFO, "ZipUploader StartZipUploading() AfterSetProcessedCount Processedcount"+ entityDetails.getProcessedCount());
                        entityDetails.setImportFailedCount(importFailedCount);
                        // Completion needs an exact match with a non-null total; a processed count
                        // that skips past the total never marks the entity completed here.
                        if (entityDetails.getTotalCount() != null && entityDetails.getProcessedCount().longValue() == entityDetails.getTotalCount().longValue()) {
                            // This zip's row is only updated further down, so its ack ID is still
                            // in the list even when the zip had no failures.
                            List<Long> ackIDs = fetchAckIDs(entityDetails.getEntityId());
                            int i = 0;
                            List<Long> failedIDs = new ArrayList<>();
                            // Failed records are fetched in batches of 50 acknowledgment IDs
                            while (i < ackIDs.size()) {
                                // With 120 ack IDs, the sublists are 0–50, 50–100 and 100–120,
                                // which gives three history queries.
                                List<Long> ackIDSubList = ackIDs.subList(i, Math.min(i + 50, ackIDs.size()));
                                String ackIdStr = ackIDSubList.stream().map(Object::toString).collect(Collectors.joining(","));
                                failedIDs.addAll(getFailedRecords(ackIdStr));
                                i += 50;
                            }
                            entityDetails.setFailedIDs(failedIDs);
                            entityDetails.setFailureCount((long) failedIDs.size());
                            entityDetails.setEndTime(System.currentTimeMillis());
                            entityDetails.setStatus(OPtoODConstants.EntityStatus.COMPLETED);
                        }
                        HashMap<String, Object> zipDetails = new HashMap<>();
                        // A clean import deletes the file and its table row. Any failures instead
                        // move the file to ImportFailed and mark the zip FAILED.
                        if (importFailedCount == 0) {
                            logger.log(Level.INFO, "ZipUploader StartZipUploading() ZipGoingToBeDeleted entityCount->"+entityCount);
                            deleteZip(zipName);
                            zipDetails.put("STATUS", OPtoODConstants.ZIPStatus.PROCESSED);
                        } else {
                            moveZip(zipName);
                            zipDetails.put("STATUS", OPtoODConstants.ZIPStatus.FAILED);
                        }
                        zipDetails.put("COMPLETED_TIME", System.currentTimeMillis());
                        // Runs after deleteZip has removed the row with this zip's name, so for a
                        // processed zip the update targets a row already deleted.
                        ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
                        EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
                        logger.log(Level.INFO, "RequestEntityCount::::"+reqEntityCount);
                    }
                }
            }

            //zip Uploading
            int migrationStatus = coreConf.getMigrationStatus();
            ArrayList<HashMap<String, Object>> listOfZipsToBeUploaded = ZipDataUtil.getInstance().getListOfZipsToBeUploaded();
            // In these states nothing is uploaded and the schedule is suspended, but pending zips
            // were still polled above.
            if (migrationStatus == OPtoODConstants.MigrationStatus.HALTED
                    || migrationStatus == OPtoODConstants.MigrationStatus.STOPPED || migrationStatus == OPtoODConstants.MigrationStatus.CANCELLED) {
                AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
                logger.log(Level.INFO, "ZipUploader Suspends the ZIPUpload Schedule");
            } else {
                logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfToBeUploadedZips:"+listOfZipsToBeUploaded.size());
                for (HashMap<String, Object> hashMap : listOfZipsToBeUploaded) {
                    String zipName = (String) hashMap.get("ZIP_NAME");
                    Long zipId = (Long) hashMap.get("ZIP_ID");
                    logger.log(Level.INFO, "ZipUploader StartZipUploading() To be Uploaded Zip Info -->"+hashMap.toString());
                    // A null ack ID leaves the zip's row unchanged, so the zip stays in the
                    // to-be-uploaded list for the next pass.
                    Long ackId = uploadUtil.uploadZipFile(zipName);
                    if (ackId != null) {
                        HashMap<String, Object> zipDetails = new HashMap<>();
                        zipDetails.put("SENT_TIME", System.currentTimeMillis());
                        zipDetails.put("ACK_ID", ackId);
                        zipDetails.put("STATUS", OPtoODConstants.ZIPStatus.UPLOADED);
                        ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
                    }
                    logger.log(Level.INFO, "RequestEntityCount::::"+reqEntityCount);
                }
            }
            // Both list sizes come from the start of this pass, so a zip uploaded in this pass
            // counts as outstanding and keeps the schedule running.
            if (migrationStatus == OPtoODConstants.MigrationStatus.PAUSED
                    && listOfZipsToBeUploaded.size() == 0 && ListOfPendingZips.size() == 0) {
                logger.log(Level.INFO, "ZipUploader StartZipUploading() going to be Suspended");
                AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
            }
            else if (ZipDataUtil.getInstance().isMigrationCompleted()) {
                reqEntityCount = 0;
                    logger.log(Level.INFO, "ZipUploader StartZipUploading() check if migration completed");
                    AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
                    // terminateMigration runs and the credential is cleared only after a run
                    // without failures. With failures, the credential is kept and only the status
                    // is reset.
                    if (!ZipDataUtil.getInstance().isMigrationCompletedWithFailures()) {
                        //Migration is completed without any failures
                        EntityMetaDataHandler.getInstance().terminateMigration();
                        coreConf.setCredentialID(null);
                    }
                    coreConf.setMigrationStatus(OPtoODConstants.MigrationStatus.NOT_RUNNING);
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration",
                            "Migration completed", "-", 2, 4, Long.valueOf(coreConf.getUserID()));
            }
            // migration is running or rerunning, zip creation schedule is disabled and admin migration is completed: pause migration
            migrationStatus = coreConf.getMigrationStatus();
            if (migrationStatus == OPtoODConstants.MigrationStatus.RUNNING 
                    || migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING) {
                // The pass pauses only when the zip-creation schedule is off and the admin
                // migration is done. The isAlreadyPaused flag is stored globally alongside the
                // config.
                if(!AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate")
                        && ZipDataUtil.getInstance().isAdminMigrationCompleted()) {
                    AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
                    coreConf.setMigrationStatus(OPtoODConstants.MigrationStatus.PAUSED);
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "true");
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
                }
            }
            noOfMigrationRetry = 0;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            // Every exception from the run lands here, including failed status polls and uploads;
            // a run without one resets the count, so only four failed runs in a row halt.
            if(noOfMigrationRetry != 3) {
                noOfMigrationRetry += 1;
            } else {
                noOfMigrationRetry = 0;
                // A fresh config is fetched so that fields partly changed on coreConf before the
                // exception are not saved.
                OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
                coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.HALTED);
                EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
            }
        }
    }

    /**
     * The boolean from File.delete is ignored. The table row is removed by ZIP_NAME even when the
     * file was already gone.
     */
    private void deleteZip(String zipName) throws Exception {
        logger.log(Level.INFO, "ZipUploader deleteZip going to be deleted");
        File file = new File(rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName);
        file.delete();
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_NAME"), zipName, QueryConstants.EQUAL));
    }

    /**
     * Moves a zip whose import had failures out of Zip_Files so it is kept apart from zips
     * awaiting upload.
     */
    private void moveZip(String zipName) throws Exception {
        logger.log(Level.INFO, "ZipUploader moveZip  going to be Moved");
        String sourceLoc = rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName;
        String destDir = rootDir + "Conversion" + File.separator + "ImportFailed" + File.separator;
        // destDir already ends with a separator, so the path holds a doubled separator, which the
        // file system treats as one.
        String destLoc = destDir + File.separator + zipName;
        File directory = new File(destDir);
        if (!directory.exists()) {
            // mkdir creates only the last directory, so Conversion must already exist.
            directory.mkdir();
        }
        // Without a replace option Files.move throws if a file of that name is already in
        // ImportFailed, and the exception falls to the retry handling in startZipUploading.
        Files.move(Paths.get(sourceLoc), Paths.get(destLoc));
    }

    /**
     * Clears all local zip state: regular files in Zip_Files (subdirectories and ImportFailed are
     * left alone), then every row of both zip tables.
     */
    public void deleteAllZip() throws Exception {
        File dir = new File(rootDir + "Conversion" + File.separator + "Zip_Files");
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("OPToODZipDetails");
        DeleteUtil.executeDelete(deleteQuery);

        deleteQuery = new DeleteQueryImpl("OPtoODZipFailureDetails");
        DeleteUtil.executeDelete(deleteQuery);
    }

    /**
     * Each call fetches an access token for the stored credential and builds the data center's
     * domain plus portal path, then GETs imports/{ackId}.
     */
    private JSONObject getZipUploadStatus(long ackId) throws Exception {
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
        String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());
        url += "/app/" + coreConfig.getCloudPortalName() + "/api/v3/imports";
        return OPtoODMigrationUtil.getInstance().getResponseJSON(url + "/" + ackId, null, accessToken, "GET", null, false);
    }

    /**
     * Pages through the import history for the given comma-separated job IDs, 100 failed rows at a
     * time, and collects source record IDs with no zeros and no duplicates inside this call.
     */
    private List<Long> getFailedRecords(String ackIdStr) throws Exception {
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
        String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());
        url += "/app/" + coreConfig.getCloudPortalName() + "/api/v3/import_history";
        long startIndex = 1;
        boolean has_more_rows = true;
        List<Long> failedIDs = new ArrayList<Long>();
        while (has_more_rows) {
            // The ack IDs are spliced unquoted into the values array, so ackIdStr must be a plain
            // comma list of numbers.
            String inputData = "{\"list_info\":{\"fields_required\" : [\"identifier_value\",\"response_status\"], \"start_index\":" + startIndex + ", \"row_count\":100, \"search_criteria\":[{\"field\":\"job_id.id\",\"condition\":\"is\",\"values\":[" + ackIdStr + "]},{\"field\":\"status\",\"condition\":\"eq\",\"value\":\"failed\",\"logical_operator\":\"and\"}]}}";
            JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url, inputData, accessToken, "GET", null, false);
            // A null or empty response ends paging, which also means a missing page returns the
            // IDs gathered so far.
            if (output != null && !output.isEmpty()) {
                JSONObject list_info = (JSONObject) output.get("list_info");
                has_more_rows = list_info.getBoolean("has_more_rows");
                Long idValue;
                // The ID comes from identifier_value when there is no source_info or its url
                // contains "rel". Otherwise it is the segment between the first two slashes, so
                // "requests/123/notes" yields 123.
                if (output.opt("import_history") != null) {
                    JSONArray importHisArray = output.getJSONArray("import_history");
                    for (Object obj : importHisArray) {
                        JSONObject jsonObj = (JSONObject) obj;
                        JSONObject responseStatus = new JSONObject(jsonObj.optString("response_status"));
                        if (!responseStatus.has("source_info")) {
                            idValue = jsonObj.optLong("identifier_value");
                        } else {
                            String metaURL = responseStatus.optJSONObject("source_info").optString("url");
                            if (metaURL.contains("rel")) {
                                idValue = jsonObj.optLong("identifier_value");
                            } else {
                                int firstIndex = metaURL.indexOf('/');
                                // A url with fewer than two slashes makes substring throw, which
                                // aborts the whole pass.
                                int lastIndex = metaURL.indexOf('/', firstIndex + 1);
                                idValue = Long.parseLong(metaURL.substring(firstIndex + 1, lastIndex));
                            }
                        }
                        // optLong gives 0 for a missing identifier, so rows without one are
                        // dropped here.
                        if (!failedIDs.contains(idValue) && idValue != 0) {
                            failedIDs.add(idValue);
                        }
                    }
                }
                // start_index runs 1, 101, 201 and so on, matching the row_count of 100.
                startIndex += 100;
            } else {
                has_more_rows = false;
            }
        }
        return failedIDs;
    }

    /**
     * Returns ack IDs for the entity's zips that have a non-null ACK_ID and a STATUS other than
     * PROCESSED, so zips with failed records count.
     */
    public List<Long> fetchAckIDs(Long entityID) throws Exception {
        // ZIP_ID and ENTITY_ID are selected too, but only ACK_ID is read. An entity with no
        // matching rows gives an empty list, so the batching loop in startZipUploading makes no
        // calls and records zero failures.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
        List<Long> ackIDs = new ArrayList<>();
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ZIP_ID"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ACK_ID"));

        Criteria crit = new Criteria(Column.getColumn("OPToODZipDetails", "ENTITY_ID"), entityID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("OPToODZipDetails", "ACK_ID"), null, QueryConstants.NOT_EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), OPtoODConstants.ZIPStatus.PROCESSED, QueryConstants.NOT_EQUAL));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (!dObj.isEmpty() && dObj.containsTable("OPToODZipDetails")) {
            Iterator<Row> itr = dObj.getRows("OPToODZipDetails");
            while (itr.hasNext()) {
                Row r = itr.next();
                ackIDs.add(r.getLong("ACK_ID"));
            }
        }
        return ackIDs;
    }
}
