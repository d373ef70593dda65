/*
 * Runs as a scheduled task that copies request notification and conversation descriptions into
 * RequestNotificationToDesc, portal by portal, and then starts a separate deletion task.
 * executeTask reads its switches and progress markers from GlobalConfig. For each portal it sets
 * the thread's helpdesk through MDHThreadLocal and calls executeQueryInRange, first for
 * notification descriptions and then for conversation descriptions. executeQueryInRange works in
 * batches of at most ten ids fetched by getIds and copies each batch with one insert-select. When
 * a batch fails, it records the batch's last id so the next fetch starts after it. getRangeFromIds
 * and getMaxID are small helpers that read the ends of an id list and a single numeric query
 * result.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps no state between runs except the logger, so all progress and resume points live in
 * GlobalConfig entries read and written during executeTask.
 */
public class RequestConversationMigrationTask implements Task{
	private Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());
	
	/**
	 * Never throws: every failure ends in the outermost catch and is only logged. The steps run in
	 * a fixed order: skip check, per-portal migration, completion flag, then the deletion trigger.
	 * An exception in an early step skips all the later ones.
	 */
	@Override
	public void executeTask(TaskContext context) {
		try {
			logger.log(Level.INFO, "Conversation Migration schedule started");
			// Looks up the RequestNotificationMigration/CAN_SKIP entry; when no such entry exists
			// the row is null and the migration goes ahead.
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequestNotificationMigration",QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"CAN_SKIP",QueryConstants.EQUAL));
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
            Row row = dob.getRow("GlobalConfig");
            if (row != null) {
                String value = row.getString("PARAMVALUE");				
				// Only the exact lowercase string true stops the run, and returning here also
				// skips the IS_COMPLETED flag and the deletion trigger.
				if ("true".equals(value)) {
					logger.log(Level.INFO, "Not running the schedule as conversation migration didn't happen during patch layer");
                    return;
                }
            }			

			// The server name picks the SQL dialect in executeQueryInRange, where only mssql and
			// postgres are matched, ignoring case.
			String dbName = ConnectionUtil.getActiveDBServer();
			String gcValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Conversation_Migration_Details", "Request_Conversation_Migration");
			// Portal wise migration runs only when config details are available
			if (gcValue != null && !"".equalsIgnoreCase(gcValue.trim()))
			{
				Long currentHelpDeskId = MDHThreadLocal.getHelpdesk(); //to get back the current helpdesk after performing the portal wise migration.

				// The config value is JSON whose keys include helpdesk ids mapped to a
				// notification id, plus a descTimePeriod entry. Text that is not valid JSON throws
				// here and falls to the outer catch, skipping the completion flag and the deletion
				// trigger.
				JSONObject convMigrationDetails = new JSONObject(gcValue);

				if (!convMigrationDetails.isEmpty()) {
					// getLong throws when descTimePeriod is missing, which also ends the whole run
					// in the outer catch before any portal is touched or the helpdesk is changed.
					Long lastSixMonth = convMigrationDetails.getLong("descTimePeriod");

					if(lastSixMonth != null)
					{
						Map<Long, String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();

						// Portals are handled one after another on this thread, and each has its
						// own try, so one portal's failure does not stop the rest.
						helpdeskNames.forEach((helpDeskID, helpDeskName) -> {
							
							// optLong yields 0 when this portal has no entry, and the conversation
							// step then adds no offset to conversation ids.
							Long maxNotificationID = convMigrationDetails.optLong(helpDeskID.toString());

							try {
								//active_desc is executed first, before conv_desc
				
								//execution for setting helpdesk.
								MDHThreadLocal.setHelpdeskId(helpDeskID); 

								// The two steps below are independent: each reads its own done
								// flag, and a failure in the first still lets the second run.
								try{
									// The flag defaults to false when absent, so the step runs.
									// Once it is set to true after a normal return, the step is
									// skipped on later runs.
									String isNotificationMigrationDoneStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_NOTIFICATION_MIGRATION_DONE", "Request_Conversation_Migration", "false");
									//only need to get active notifications description if it was not migrated yet for this portal
									if(isNotificationMigrationDoneStr.equals("false")){
										
										// An empty value means no earlier failure, so fetching
										// starts from the lowest id; otherwise it resumes above
										// the stored id.
										String lastErrorValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", "");
	                                    executeQueryInRange("active_desc", null, helpDeskID, dbName, lastErrorValue);
										// Also reached when executeQueryInRange skipped failed
										// batches but returned normally. Only a rethrown exception
										// leaves the flag false for the next run.
										GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_NOTIFICATION_MIGRATION_DONE", "Request_Conversation_Migration", "true", "Request notification schedule migration done for this portal");
										logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from notificationtodesc is successful for thr portal {0}", new Object[]{helpDeskID});
									}
									
								}catch(Exception e1){ // a failure here should not stop the conversation migration below
									logger.log(Level.SEVERE, "Exception while trying to move notification description data older than six months");
									e1.printStackTrace();  //$NON-NLS-1$
								}

								try{
									String isConversationMigrationDoneStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_CONVERSATION_MIGRATION_DONE", "Request_Conversation_Migration", "false");
									//Checking wheter conversation to description migration is completed or not.
									if(isConversationMigrationDoneStr.equals("false")){
	                                    // As with notifications, an empty stored value starts from
	                                    // the lowest conversation id.
	                                    String lastErrorValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_CONVERSATION_ID", "Request_Conversation_Migration_TASK", "");
	                                    // maxNotificationID is this portal's number from the
	                                    // config JSON and decides the offset added to conversation
	                                    // ids.
	                                    executeQueryInRange("conv_desc", maxNotificationID, helpDeskID, dbName, lastErrorValue);               
										GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_CONVERSATION_MIGRATION_DONE", "Request_Conversation_Migration", "true", "Request notification schedule migration done for this portal");
										logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from conversationdescription is successful for the portal {0}", new Object[]{helpDeskID}); //$NON-NLS-1$ //$NON-NLS-2$
									}

								}catch(Exception e1){ // a failure here should not stop the migration of other portals
									logger.log(Level.SEVERE, "Exception while trying to move conversation description data older than six months");
									e1.printStackTrace();  //$NON-NLS-1$
								}

							}
							catch(Exception ex)
							{
								logger.log(Level.SEVERE, "Insertion into RequestNotificationToDesc table is unsuccessful:", ex); //$NON-NLS-1$
							}
						});
					}
				}

				// Runs only when the config value was present, and puts back the helpdesk that was
				// set before the portal loop.
				MDHThreadLocal.setHelpdeskId(currentHelpDeskId); //setting back current portal id after migration
			}
			logger.log(Level.INFO, "Conversation Migration schedule completed");
			// Set after any run that gets past the skip check without an exception, even when no
			// config value was found and nothing was migrated.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "Request_Conversation_Migration", "true");		

			try {
				logger.log(Level.INFO, "Request Conversation/Notification old data deletion started from movement schedule");
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();
	 
				String deletionTaskName = "RequestConversationDataDeletionTemplate"; //$NON-NLS-1$
				// The deletion task is handed to the scheduler to run asynchronously, so this
				// method does not wait for it. A failure to schedule is logged and does not undo
				// the completion flag.
				sc.executeAsynchronously(rUtil.getTaskClassName(deletionTaskName), 10L, null, null, -1, null);
				logger.log(Level.INFO, "Deletion schedule triggered asynchronously");

			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception during conversation deletion schedule");
				e.printStackTrace();
			}

		}  catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while running RequestConversationMigration: ",e);
		}
	}
	
    /**
     * Migrates one kind of description for one portal: active_desc copies NotificationToDesc rows,
     * conv_desc copies conversationdescription rows, and any other type does nothing. Each pass
     * fetches up to ten ids above lastFailedId, inserts their descriptions, then sleeps one
     * second, and the loop ends when a fetch returns no ids. On a server other than mssql or
     * postgres no query runs, ids stays empty and the loop ends on its first pass.
     */
    public void executeQueryInRange(String type, Long maxNotificationID, Long helpDeskID, String dbServername, String lastFailedId) throws Exception {

    	if("active_desc".equals(type)){

			// Set once any batch fails. The loop still goes on, and the system log entry is
			// written only after it ends.
			Boolean isCatched = false;
    		String ids = "";

			while(true){

				try{

					// Execute the query to get the notification IDs
					// Select notification ids from NotificationToDesc whose notification ids are not in RequestNotificationToDesc
					// And skip notifications of type conversation
					if (dbServername.equalsIgnoreCase("mssql")) {
						// The two branches differ only in the lower bound on the notification id.
						// mssql limits with TOP 10 and postgres with LIMIT 10, and both order by
						// id so batches advance upward.
						if(lastFailedId.isEmpty()){
							// The left join with the null check excludes notifications already in
							// RequestNotificationToDesc. So each successful insert drops its ids
							// from the next fetch, and the loop advances without an offset.
							ids = getIds("select TOP 10 NotificationToDesc.notificationid from " + //$NON-NLS-1$
									"NotificationToDesc inner join RequestNotification on RequestNotification.notificationid = NotificationToDesc.notificationid "+//$NON-NLS-1$
									"inner join notify_workorder on RequestNotification.notificationid = notify_workorder.notificationid " +//$NON-NLS-1$
									"inner join workorder on workorder.workorderid = notify_workorder.workorderid " +//$NON-NLS-1$
									"left join RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid " +//$NON-NLS-1$
									"where RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype != 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
									" order by RequestNotification.notificationid;");//$NON-NLS-1$
						}else{
							ids = getIds("select TOP 10 NotificationToDesc.notificationid from " + //$NON-NLS-1$
									"NotificationToDesc inner join RequestNotification on RequestNotification.notificationid = NotificationToDesc.notificationid "+//$NON-NLS-1$
									"inner join notify_workorder on RequestNotification.notificationid = notify_workorder.notificationid " +//$NON-NLS-1$
									"inner join workorder on workorder.workorderid = notify_workorder.workorderid " +//$NON-NLS-1$
									"left join RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid " +//$NON-NLS-1$
									"where RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype != 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
									" and NotificationToDesc.notificationid >"+lastFailedId+" order by RequestNotification.notificationid;");//$NON-NLS-1$//$NON-NLS-2$
						}
						
					} else if (dbServername.equalsIgnoreCase("postgres")) {
						if(lastFailedId.isEmpty()){
							ids = getIds("select NotificationToDesc.notificationid from " + //$NON-NLS-1$
									"NotificationToDesc inner join RequestNotification on RequestNotification.notificationid = NotificationToDesc.notificationid "+//$NON-NLS-1$
									"inner join notify_workorder on RequestNotification.notificationid = notify_workorder.notificationid " +//$NON-NLS-1$
									"inner join workorder on workorder.workorderid = notify_workorder.workorderid " +//$NON-NLS-1$
									"left join RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid " +//$NON-NLS-1$
									"where RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype != 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
									" order by RequestNotification.notificationid LIMIT 10;");//$NON-NLS-1$
						}else{
							ids = getIds("select NotificationToDesc.notificationid from " + //$NON-NLS-1$
									"NotificationToDesc inner join RequestNotification on RequestNotification.notificationid = NotificationToDesc.notificationid "+//$NON-NLS-1$
									"inner join notify_workorder on RequestNotification.notificationid = notify_workorder.notificationid " +//$NON-NLS-1$
									"inner join workorder on workorder.workorderid = notify_workorder.workorderid " +//$NON-NLS-1$
									"left join RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid " +//$NON-NLS-1$
									"where RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype != 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
									" and NotificationToDesc.notificationid >"+lastFailedId+" order by RequestNotification.notificationid LIMIT 10;");//$NON-NLS-1$//$NON-NLS-2$
						}

					}
					// If there are no IDs left then exit the loop
					if (ids.isEmpty()) {
						break;
					}

					// Only the first and last ids are needed for the log line; for ids
					// 101,102,...,110 the range is 101 to 110.
					String[] range = getRangeFromIds(ids);

					// Copy the descriptions of the fetched notifications into RequestNotificationToDesc
					SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc ( notificationid, description, attachmentid )"+//$NON-NLS-1$
										" select NotificationToDesc.notificationid, NotificationToDesc.description, NotificationToDesc.attachmentid"+//$NON-NLS-1$
										" from NotificationToDesc where NotificationToDesc.notificationid in ("+ids+");");

					logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table is successful for range {0} to {1}", new Object[]{range[0], range[1]});//$NON-NLS-1$//$NON-NLS-2$

				} catch (Exception e){
					// Uses the ids from the last fetch. If the insert failed they are the failing
					// batch; if the fetch itself threw, ids still holds the previous batch or is
					// empty.
					String[] range = getRangeFromIds(ids);
					String errorMsg = "Exception while migrating notification description for the range " + range[0]+" to "+range[1]+" "+e.getMessage();
					logger.log(Level.SEVERE, errorMsg);
					// The same batch again means the id query itself failed: no batch to skip past.
					if(range[1].equals(lastFailedId)){
						// With lastFailedId empty and a failing first fetch, ids is empty and both
						// range ends are empty and equal, so the exception is rethrown as well.
						throw e;
					}
					// Example: batch 101..110 fails, so lastFailedId becomes 110 and is saved. The
					// next fetch, and the next run through SKIP_NOTIFICATION_ID, asks only for ids
					// above 110, skipping those ten.
					lastFailedId = range[1];
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", lastFailedId);//$NON-NLS-1$//$NON-NLS-2$
					isCatched = true;
					e.printStackTrace();
				}

				// The one-second pause follows every pass, whether it succeeded or failed.
				Thread.sleep(1000);
			}

			// A single system log entry is written however many batches failed. Returning normally
			// lets executeTask still mark this step done.
			if(isCatched){
				// Log in system logs
				HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Notification", "Exception while trying to migrate notification description. Kindly contact ServiceDeskPlus support.", "", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
								1, 1);
				return;
			}

    	} else if ("conv_desc".equals(type)){
			
            // Orders start_sequence descending and getMaxID keeps the last row read, so this is
            // the portal's smallest start_sequence, or 0 when it has none.
            Long portalStartSeq = getMaxID("select start_sequence from esmsequenceconfig where helpdeskid="+helpDeskID+ " order by start_sequence desc");
			
			Long idToAdd = 0L;
            
            if(maxNotificationID != null && maxNotificationID > 0){
				// Example: maxNotificationID 5000 and portalStartSeq 3000 give idToAdd 2005, so
				// conversation 3001 is stored as notification 5006. Without a positive
				// maxNotificationID the ids are copied unchanged.
				idToAdd = maxNotificationID - portalStartSeq + 5; // doing +5 for getting a gap between both lists
			}

			Boolean isCatched = false;

			String ids = "";

			while(true){

				try{

					if (dbServername.equalsIgnoreCase("mssql")) {
						if(lastFailedId.isEmpty()){
							// Picks conversation ids linked to a RequestNotification through
							// old_conv_id where the notification is of type conversation, belongs
							// to this portal and has no RequestNotificationToDesc row. Ids come
							// ten at a time in ascending order.
							ids = getIds("select TOP 10 t1.conversationid FROM conversationdescription AS t1 "+ //$NON-NLS-1$
										"INNER JOIN RequestNotification ON t1.conversationid = RequestNotification.old_conv_id "+//$NON-NLS-1$
										"INNER JOIN notify_workorder ON RequestNotification.notificationid = notify_workorder.notificationid "+ //$NON-NLS-1$
										"INNER JOIN workorder on workorder.workorderid = notify_workorder.workorderid "+//$NON-NLS-1$
										"LEFT JOIN RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid "+ //$NON-NLS-1$
										"WHERE RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype = 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
										" order by t1.conversationid;");
						}else{
							ids = getIds("select TOP 10 t1.conversationid FROM conversationdescription AS t1 "+ //$NON-NLS-1$
										"INNER JOIN RequestNotification ON t1.conversationid = RequestNotification.old_conv_id "+//$NON-NLS-1$
										"INNER JOIN notify_workorder ON RequestNotification.notificationid = notify_workorder.notificationid "+ //$NON-NLS-1$
										"INNER JOIN workorder on workorder.workorderid = notify_workorder.workorderid "+//$NON-NLS-1$
										"LEFT JOIN RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid "+ //$NON-NLS-1$
										"WHERE RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype = 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
										" and t1.conversationid >"+lastFailedId+" order by t1.conversationid;");//$NON-NLS-1$//$NON-NLS-2$
						}
						 
					} else if (dbServername.equalsIgnoreCase("postgres")) {
						if(lastFailedId.isEmpty()){
							ids = getIds("select t1.conversationid FROM conversationdescription AS t1 "+ //$NON-NLS-1$
										"INNER JOIN RequestNotification ON t1.conversationid = RequestNotification.old_conv_id "+//$NON-NLS-1$
										"INNER JOIN notify_workorder ON RequestNotification.notificationid = notify_workorder.notificationid "+ //$NON-NLS-1$
										"INNER JOIN workorder on workorder.workorderid = notify_workorder.workorderid "+//$NON-NLS-1$
										"LEFT JOIN RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid "+ //$NON-NLS-1$
										"WHERE RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype = 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
										" order by t1.conversationid LIMIT 10;");
						}else{
							ids = getIds("select t1.conversationid FROM conversationdescription AS t1 "+ //$NON-NLS-1$
										"INNER JOIN RequestNotification ON t1.conversationid = RequestNotification.old_conv_id "+//$NON-NLS-1$
										"INNER JOIN notify_workorder ON RequestNotification.notificationid = notify_workorder.notificationid "+ //$NON-NLS-1$
										"INNER JOIN workorder on workorder.workorderid = notify_workorder.workorderid "+//$NON-NLS-1$
										"LEFT JOIN RequestNotificationtodesc on RequestNotification.notificationid = RequestNotificationtodesc.notificationid "+ //$NON-NLS-1$
										"WHERE RequestNotificationtodesc.notificationid is null and RequestNotification.notificationtype = 'conversation' and workorder.helpdeskid = "+helpDeskID+//$NON-NLS-1$
										" and t1.conversationid >"+lastFailedId+" order by t1.conversationid LIMIT 10;");//$NON-NLS-1$//$NON-NLS-2$
						}

					}
					// If there are no IDs left then exit the loop

					if (ids.isEmpty()) {
						break;
					}

					// Find the first comma index
					int firstCommaIndex = ids.indexOf(',');

					// Find the last comma index
					int lastCommaIndex = ids.lastIndexOf(',');

					// Same first and last extraction as getRangeFromIds, used only for the success
					// log line.
					String firstItem = (firstCommaIndex != -1) ? ids.substring(0, firstCommaIndex) : ids;
					String lastItem = (lastCommaIndex != -1) ? ids.substring(lastCommaIndex + 1) : ids;

					// The offset is added inside the SQL, so each new notificationid is
					// conversationid plus idToAdd.
					SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc"+//$NON-NLS-1$
									"( notificationid, description, attachmentid ) select t1.conversationid"+//$NON-NLS-1$
									"+"+idToAdd+", t1.description, t1.attachmentid FROM conversationdescription as t1"+//$NON-NLS-1$
									" where t1.conversationid in ("+ids+");");//$NON-NLS-2$
					
					logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from conversation is successful for range {0} to {1}", new Object[]{firstItem, lastItem});//$NON-NLS-1$//$NON-NLS-2$

				} catch (Exception e){
					String[] range = getRangeFromIds(ids);
					String errorMsg = "Exception while migrating conversation description the range " + range[0]+" to "+range[1]+" "+e.getMessage();
					logger.log(Level.SEVERE, errorMsg);
					// Same rule as the notification loop: a repeat of the stored last id,
					// including two empty values, rethrows and ends this step for the portal.
					if(range[1].equals(lastFailedId)){
						throw e;
					}
					lastFailedId = range[1];
					// Stored under SKIP_CONVERSATION_ID so that a later run's fetch resumes above
					// this batch.
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SKIP_CONVERSATION_ID", "Request_Conversation_Migration_TASK", lastFailedId);//$NON-NLS-1$//$NON-NLS-2$
					isCatched = true;
					e.printStackTrace();
				}

				Thread.sleep(1000);
			}
			
			if(isCatched){
				// Log in system logs
				HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Conversation", "Exception while trying to migrate conversation description. Kindly contact ServiceDeskPlus support.", "", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
								1, 1);
				return;
			} 
		}
    }


    /**
     * Runs the query and joins the first column of each row, read as a long, with commas in row
     * order. No rows give an empty string, which the callers treat as the end of data, and the
     * result is placed directly into the next IN list.
     */
    public String getIds(String query) throws Exception {
        return SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<String>() {
            @Override
            public String transform(DataSet ds) throws SQLException {
                StringBuilder ids = new StringBuilder();
                while (ds.next()) {
                    if (ids.length() > 0) {
                        ids.append(",");//$NON-NLS-1$
                    }
					ids.append(ds.getAsLong(1).toString());
                }
                return ids.toString();
            }
        });
    }

    /**
     * Returns the first column of the last row read, not the greatest value, and 0 when the query
     * returns no rows.
     */
    private Long getMaxID(String queryString) throws Exception {
        return SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) throws SQLException {
				Long max = 0L;

                while (ds.next()) {
					max = ds.getAsLong(1);
                }

                return max;
            }
        });
    }

	/**
	 * Splits at the first and last comma. A single id such as 42 gives 42 for both ends, and an
	 * empty string gives two empty strings.
	 */
	public String[] getRangeFromIds(String ids) {
		// Find the first comma index
		int firstCommaIndex = ids.indexOf(',');

		// Find the last comma index
		int lastCommaIndex = ids.lastIndexOf(',');

		String firstItem = (firstCommaIndex != -1) ? ids.substring(0, firstCommaIndex) : ids;
		String lastItem = (lastCommaIndex != -1) ? ids.substring(lastCommaIndex + 1) : ids;

		return new String[]{firstItem, lastItem};
	}
	
	/**
	 * Only logs the call; nothing here interrupts a migration loop already in progress.
	 */
	@Override
	public void stopTask() 
	{
		logger.log(Level.INFO, "RequestConversationMigration ---> stopTask() called ... "); //$NON-NLS-1$
	}
}
