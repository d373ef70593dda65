/*
 * Packs migration data into zip archives through ZipUtil, one entity at a time as handed out by
 * EntityMetaDataHandler. For each entity it fetches record ids in batches from that entity's
 * handler and writes every record as a JSON file carrying a "meta" block. It also adds the
 * record's inline images, then recurses into its sub-entities and attachments, saving entity
 * status and progress as it goes. getInstance must run first so the shared metadata handler is
 * set. Each startZipCreation call builds a fresh ZipUtil, while the failure counter lives on in
 * the singleton between calls.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.AttachmentMigrationHandler;
import com.calvodex.servicedesk.optood.handlers.EntityDataHandlerIfc;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.handlers.InlineImageMigrationHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;
import com.calvodex.servicedesk.optood.util.ZipUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipCreator {
	private static final Logger LOGGER = Logger.getLogger(ZipCreator.class.getName());
	
	/**
	 * Created on the first getInstance call and reused afterwards, so instance fields such as the
	 * retry counter keep their values across scheduled runs.
	 */
	private static ZipCreator instance = null;
	/**
	 * Parent of the working directory, ending in a separator; inline image paths that are not
	 * media files are appended to it.
	 */
	private final String rootDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
	
	/**
	 * Replaced at the start of every startZipCreation; addToZip and the helpers below write
	 * through whichever instance is current.
	 */
	private ZipUtil zipUtil = null;
	private static EntityMetaDataHandler entityMetaDataHandler = null;
	
	/**
	 * Consecutive failures without a successfully added element in between; reset to 0 after each
	 * element that is added.
	 */
	private long noOfMigrationRetry = 0;
	
	private ZipCreator(){
		LOGGER.log(Level.INFO,"ZipCreator instantiated");
	}
	
	public static ZipCreator getInstance() throws Exception{
		if(instance == null){
			instance = new ZipCreator();
			entityMetaDataHandler = EntityMetaDataHandler.getInstance();
		}
		return instance;
	}
	
	/**
	 * Loops over entities until none are left, a stop is requested or an element fails; each
	 * entity's zip is closed and its status saved as ZIP_CREATED before the next entity starts.
	 */
	public void startZipCreation() throws Exception{
		boolean hasFailedElement = false;
		zipUtil = new ZipUtil();
		zipUtil.init();
		EntityDetailsForm entityDetails = null;
		EntityDataHandlerIfc entityDataHandlerIfc=null;
		LOGGER.log(Level.INFO,"ZipCreator StartZipCreation() instantiated");
		// Checked before the try block, so a bad data center throws straight to the caller and is
		// not counted as a retry.
		if ( !SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter())) {
			throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
		}
		try{
			while(true){
				entityDetails = entityMetaDataHandler.getNextEntity();
				if (entityDetails != null){
					// A stop request only ends the run for non-admin entities; admin entities are
					// always zipped.
					if (!entityDetails.isAdminEntity() && ZipDataUtil.getInstance().canStopZipCreation()){
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "ZIP Creation Stopped", "-",2, 4,ServiceDeskUtil.getInstance().getSystemUser());
						entityDetails = null;
					}
				}
				else {
					// A null entity means nothing is left, so the paused flag is set before the
					// schedule is suspended below.
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "true");
				}
				if (entityDetails == null){
					AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
					LOGGER.log(Level.INFO, "ZipCreator Suspends the ZIPCreation Schedule");
					return;
				}
				zipUtil.setEntityId(entityDetails.getEntityId());
				zipUtil.setEntityName(entityDetails.getEntityName());
				LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() entityName :::::::::"+entityDetails.getEntityName());
				entityDetails.setStatus(OPtoODConstants.EntityStatus.IN_PROGRESS);
				entityDetails.setStartTime(System.currentTimeMillis());
				// The post_migration entity has no handler data; it gets a single marker file and
				// a total count of 1.
				if(entityDetails.getEntityName().equals("post_migration")){
					entityDetails.setTotalCount(1L);
					postMigrationJson();
				}else{
					entityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(entityDetails);
					Long totalCount = entityDataHandlerIfc.getTotalCount();
					// During a re-run the previously stored total count is kept, not overwritten.
					if(EntityMetaDataHandler.getCoreConfig().getMigrationStatus() != OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
						entityDetails.setTotalCount(totalCount);
					}
					entityMetaDataHandler.updateEntityDetails(entityDetails);
					LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() TotalCount :::::::::"+totalCount);
					if(totalCount > 0){
						// Returns with the entity saved as IN_PROGRESS and without suspending the
						// scheduled task.
						if( !entityDataHandlerIfc.isDependentsMigrated() ) {
							return;
						}
						if(entityDataHandlerIfc.hasUDFFields()){
							entityDataHandlerIfc.setUdfFieldsMap();
						}
						// Batches are requested until the handler returns an empty list.
						List<Long> list = entityDataHandlerIfc.getNextBatch();
						int size = list.size();
						while(size > 0){
							LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() list of elements -->"+list.toString());
							int i=0;
							for(i=0; i<list.size(); i++){
								entityDetails.setPrimaryKeyValue(list.get(i));
								LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() elementID "+list.get(i));
								// Top-level records pass a null parent, an empty URL prefix and
								// isEntity true.
								boolean isSuccess = addToZip(entityDataHandlerIfc, entityDetails, null, "",true);
								if(!isSuccess){
									break;
								}
								zipUtil.incrementCounter();
								noOfMigrationRetry = 0;
								// Only advanced after a successful add, so it marks the last
								// record known to be in the zip.
								entityDetails.setLastProcessedID(list.get(i));
							}
							// The loop stops early only on a failed element, so i below the list
							// size means a failure.
							if(i != list.size()){
								hasFailedElement=true;
								break;
							}
							list = entityDataHandlerIfc.getNextBatch(); //no i18n
							size=list.size();
						}
						// Saves progress and returns without closing the zip or marking the entity
						// done.
						if(hasFailedElement){
							entityMetaDataHandler.updateEntityDetails(entityDetails);
							return;
						}
					}
				}
				LOGGER.log(Level.INFO, "ZipCreator StartZipCreation Zip Created and going to close the zip & update the status");
				entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
				zipUtil.closeZip();
				entityMetaDataHandler.updateEntityDetails(entityDetails);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, e.toString(), e);
			// The entity's current state is saved before the retry count is evaluated.
			if(entityDetails != null){
				entityMetaDataHandler.updateEntityDetails(entityDetails);
				// The zip is closed only on the first failure in a row.
				if (noOfMigrationRetry == 0 ) {
					zipUtil.closeZip();
				}
				// Trace: the counter goes 0→1→2→3 on three failures; the fourth consecutive
				// failure finds 3, resets it, halts the migration, records the failure and
				// suspends the schedule.
				if (noOfMigrationRetry != 3) {
					noOfMigrationRetry++;
				}
				else {
					noOfMigrationRetry = 0;
					OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
					coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.HALTED);
					EntityMetaDataHandler.getInstance().addFailureDetails(zipUtil.getCurrentZipName(), "INVALID_DATA");
					EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
					AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
				}					
			}
		}
	}
	
	/**
	 * Add the contents(json object) recursively and writes into zip stream.
	 * @return boolean flag to indicate status
	 * @throws Exception
	 */
	private boolean addToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDetailsForm entityDetails, EntityDetailsForm parentEntityDetails, String url, boolean isEntity) throws Exception{
		LOGGER.log(Level.INFO,"ZipCreator addToZip() instantiated");
		boolean returnValue = false;
		// The parent is null for top-level records and the enclosing record for sub-entities; an
		// empty or null result aborts through the exception path.
		JSONObject jsonObject = entityDataHandlerIfc.getData(parentEntityDetails);
		if(jsonObject == null || jsonObject == JSONObject.NULL || jsonObject.length() == 0){
			LOGGER.log(Level.INFO, "ZipCreator addToZip() jsonObject is Null/Empty.");
			throw new Exception("Error in Zip Creation.");
		}
		Long entityId = entityDetails.getPrimaryKeyValue();
		jsonObject.remove("response_status");
		// After response_status is removed, the first remaining key is the one passed to the meta
		// builder.
		String key = jsonObject.keys().next();
		// URL example: a prefix "items/5/" plus plural "notes" gives "items/5/notes"; after the
		// write, "/" + id + "/" becomes the prefix for its own children.
		url = url + entityDataHandlerIfc.getPluralName();
		/*Update meta json*/
		jsonObject.put("meta", entityDataHandlerIfc.getMetaDataJSON(url, key));
		jsonObject.getJSONObject("meta").put("migration_id", EntityMetaDataHandler.getCoreConfig().getStartTime());
		jsonObject.getJSONObject("meta").put("build_version", SDDataManager.getInstance().getBuildNumber());
		returnValue = addJsonToZip(entityId, jsonObject, isEntity, entityDataHandlerIfc);
		if (returnValue) {
			url = url + "/" + entityId + "/";
			// Sub-entities are written only after the parent JSON was accepted.
			Map<String, EntityDetailsForm> subEntityList = entityMetaDataHandler.getSubEntityList(entityDetails.getEntityName());
			Iterator<String> it = subEntityList.keySet().iterator();
			while(it.hasNext()){
				String subEntity = it.next();
				EntityDetailsForm subEntityDetails = subEntityList.get(subEntity);
				EntityDataHandlerIfc subEntityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(subEntityDetails);
				// Attachments go through their own writer, which does not change returnValue.
				if (subEntityDataHandlerIfc instanceof AttachmentMigrationHandler) {
					entityDetails.setTransientValue("entity_url_path", url);
					addAttachmentToZip(entityDataHandlerIfc, subEntityDataHandlerIfc, entityDetails);
				}
				else {
					ArrayList<Long> subEntityIdList = entityDataHandlerIfc.getSubEntityIdList(subEntityDetails);
					for(int j=0; j< subEntityIdList.size(); j++){
						subEntityDetails.setPrimaryKeyValue(subEntityIdList.get(j));
						// Recurses with this record as parent and isEntity false, so nested
						// records are written with the same meta layout.
						returnValue = addToZip(subEntityDataHandlerIfc, subEntityDetails, entityDetails, url, false);
						if(!returnValue){
							break;
						}
					}
					// One failed child stops the remaining sub-entity types as well, and false
					// propagates to the caller.
					if(!returnValue){
						break;
					}
				}
			}
		}
		return returnValue;
	}
	
	private boolean addJsonToZip(Long entityId, JSONObject jsonObject, boolean isEntity, EntityDataHandlerIfc entityDataHandlerIfc) throws Exception{
		LOGGER.log(Level.INFO,"ZipCreator addJsonToZip() instantiated");
		String entityName = entityDataHandlerIfc.getEntityJsonName();
		// Returns the image paths found in the record's HTML fields, which are copied into the zip
		// after the JSON.
		ArrayList<String> imagePaths = InlineImageMigrationHandler.getInstance().processInlineImages(jsonObject, entityName, entityId, entityDataHandlerIfc.getHTMLFieldNames());
		entityDataHandlerIfc.handleODInvalidChars(jsonObject);
		// Indents the JSON by 5 spaces per level before it is encoded as UTF-8.
		String str = jsonObject.toString(5);
		LOGGER.log(Level.FINE,str);
		byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
		
		// For example, entity "change" with id 42 gives "change_42.json".
		String jsonFileName = entityName+"_"+entityId+".json";
		// The result reflects only this JSON write; the image copies below do not affect it.
		boolean returnValue = zipUtil.addDataToZip(jsonFileName, byteStream, isEntity);
		
		for (int i = 0; i < imagePaths.size(); i++) {
			String imgPath = imagePaths.get(i);
			LOGGER.log(Level.INFO, "ZipCreator addJsonToZip imgPath ::::::::"+imgPath);
			int j = imgPath.lastIndexOf('.');
			// Images are renamed by position, so "/a/pic.png" as the first image of change 42 is
			// stored as "change/42/0.png".
			String zipPath = entityName+"/"+entityId+"/"+i+imgPath.substring(j);
			String path = "";
			String baseDir = null;
			// Media file paths are resolved by InlineImageUtil, and baseDir stays null, so the
			// containment check below is not applied to them.
			if(imgPath.contains("mediaFiles")){
				path = InlineImageUtil.getAbsolutePath(imgPath);
			}
			else {
				path = rootDir + imgPath;
				baseDir = rootDir;
			}
			LOGGER.log(Level.INFO, "ZipCreator addJsonToZip absolutePath ::::::::"+path);
			//Non-media images of changes and change templates are resolved under webapps/ROOT
			if(!(imgPath.contains("mediaFiles")) && (entityName.equals("change_template") || entityName.equals("change") ) && !(imgPath.startsWith("/inlineimages"))) {
			
				// The ROOT directory becomes the base directory, so the containment check uses it
				// instead of rootDir.
				path = rootDir + File.separator+"webapps"+File.separator+"ROOT"+imgPath;
				baseDir = rootDir + File.separator+"webapps"+File.separator+"ROOT";
			
			}
			// Skips any image whose resolved path leaves the base directory, for example through
			// "..".
			if(baseDir != null && !isWithinDirectory(baseDir, path)){
				LOGGER.log(Level.INFO, "ZipCreator addJsonToZip image path outside of base directory, skipped ::::::::"+imgPath);
				continue;
			}
			LOGGER.log(Level.INFO, "ZipCreator addJsonToZip Substring & Path ::::::::"+zipPath+"&& and"+path);
			zipUtil.addImageToZip(zipPath, path);
		}
		return returnValue;
	}
	
	/**
	 * Compares canonical paths, and a separator is appended to the base so that "/a/bc/x" is not
	 * counted as inside "/a/b".
	 */
	private boolean isWithinDirectory(String baseDir, String path) throws IOException{
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Writes attachment files into the zip and flushes the collected attachment JSON whenever the
	 * zip fills or the list ends, splitting one record's attachments over several JSON files when
	 * needed.
	 */
	private void addAttachmentToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDataHandlerIfc subEntityDataHandlerIfc, EntityDetailsForm parentEntityDetails) throws Exception{
		LOGGER.log(Level.INFO,"ZipCreator addAttachmentToZip() instantiated");
		OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
		Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
		String parentEntityName = entityDataHandlerIfc.getEntityJsonName();
		JSONObject jsonObject = subEntityDataHandlerIfc.getData(parentEntityDetails);
		String key = jsonObject.keys().next();
		String url = entityDataHandlerIfc.getPluralName()+"/"+parentEntityDetails.getPrimaryKeyValue()+"/attachments";
		/*Update meta json*/
		jsonObject.put("meta", subEntityDataHandlerIfc.getMetaDataJSON(url, key));
		jsonObject.getJSONObject("meta").put("migration_id", coreConfig.getStartTime());
		jsonObject.getJSONObject("meta").put("build_version", SDDataManager.getInstance().getBuildNumber());
		JSONArray attachmentArray = (JSONArray) jsonObject.get("attachment");
		JSONArray jsonArray = new JSONArray();
		Boolean isCurrentZipFull = false;
		Boolean isPartiallyAdded = false;
		
		// Carries over the partial flag if the meta builder already set it.
		if(jsonObject.getJSONObject("meta").has("isPartiallyAdded")) { 	  //No I18N
			 isPartiallyAdded = jsonObject.getJSONObject("meta").getBoolean("isPartiallyAdded"); //No I18N
		}
		for (int i = 0; i < attachmentArray.length(); i++) {
			JSONObject attachJson = (JSONObject) attachmentArray.get(i);
			boolean isSizeViolated = false;
			String filePathODFormat = attachJson.getString("file_path");
			// While attachments are added, the limit is raised to at least 48,000,000 bytes; it is
			// restored from the config at the end.
			if(zipUtil.getMaxZipSize() < 48000000l){
				zipUtil.setMaxZipSize(48000000l);
			}
			try{
				File tmpFile = AttachmentUtil.getInstance().getUploadedTmpFile(attachJson.optLong("id"));
				// Oversized files are neither added nor treated as filling the zip, so they are
				// dropped from the JSON.
				if(tmpFile.length() > 48000000l){
					isSizeViolated = true;
				}
				if (tmpFile.exists()) {
					// A false return from the zip means it is full, which triggers a flush below.
					if (!isSizeViolated && zipUtil.addAttachmentToZip(filePathODFormat, tmpFile.getPath())) {
						jsonArray.put(attachJson);
					}
					else if(!isSizeViolated){
						isCurrentZipFull = true;
					}
				}
				else if (jsonArray.length() != 0 ) {
					//if the current one's attachment file is not in tmp and already file exists from previous iteration then we need to complete the attachment json.
				} else { 
					// Skips the flush checks and the temp-file delete when nothing has been
					// collected yet.
					continue;//if the current one's attachment file is not in tmp and current iteration doesn't contain file names then the following checks and clauses have no meaning.
				}
				AttachmentUtil.deleteTmpFile(tmpFile);
				Boolean isLastAttachment = i == attachmentArray.length()-1;
				// Flushes once the zip is full or the last element has been handled.
				if (isCurrentZipFull || isLastAttachment) { 
					if (jsonArray.length() > 0) {
						/*Put fileName details in the Attachment JSONArray*/
						jsonObject.put("attachment", jsonArray);
						jsonObject.getJSONObject("meta").put("isPartiallyAdded", isPartiallyAdded);
						String str = jsonObject.toString(5);
						LOGGER.log(Level.FINE,str);
						byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
						// For example, the sub-entity "attachment" under "request" 42 gives
						// "attachment_request_42.json".
						String jsonFileName = subEntityDataHandlerIfc.getEntityJsonName()+"_"+parentEntityName+"_"+parentEntityId+".json";
						zipUtil.addAttachmentJsonToZip(jsonFileName, byteStream, isCurrentZipFull);
						// After a flush caused by a full zip, the collection restarts and i--
						// retries the element that did not fit; later JSON files carry
						// isPartiallyAdded true.
						if(!isLastAttachment || isCurrentZipFull){
							jsonArray = new JSONArray();
							isPartiallyAdded = true;
							isCurrentZipFull = false;
							i--;//to retry this attachment element from file uploader again
						}
					}
					else {
						// The zip filled before anything was collected, so it is closed to start a
						// new one and the same element is retried.
						zipUtil.closeZip();
						i--;//To retry the current element from file uploader again
						isCurrentZipFull = false; // Once zip created assign the false to isCurrentZipFull;
					}
				}
			}
			catch(Exception e){
				// A failure on one attachment is logged and the loop moves on to the next.
				LOGGER.log(Level.INFO,"Attachment missing issue = "+e.getMessage());
			}
		}
		zipUtil.setMaxZipSize(coreConfig.getMaxZipSize());
	}
	
	/**
	 * Writes {"meta":{"isPostMigration":true}} as post_migration.json and counts it as one added
	 * element.
	 */
	private void postMigrationJson() throws Exception{
		JSONObject meta = new JSONObject();
		meta.put("isPostMigration", true);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("meta", meta);
		
		String str = jsonObject.toString(5);
		byte[] byteStream = str.getBytes();
		
		String jsonFileName = "post_migration"+".json";
		zipUtil.addDataToZip(jsonFileName, byteStream, true);
		
		zipUtil.incrementCounter();
	}
}
