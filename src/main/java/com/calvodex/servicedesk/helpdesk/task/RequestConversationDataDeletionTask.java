/*
 * Deletes notification and conversation rows older than a cutoff, but only once their descriptions
 * are found in RequestNotificationToDesc. Rows that are missing there are copied across first.
 * executeTask returns early when a GlobalConfig CAN_SKIP flag is "true". Otherwise it reads a JSON
 * value holding the cutoff and per-helpdesk maximum ids, then calls deleteConversationData for
 * each helpdesk. deleteConversationData runs executeQueryInRange, for notifications and then for
 * conversations, once for each start sequence of that helpdesk. executeQueryInRange walks ids in
 * ranges of 101, compares old and migrated ids, copies what is missing, deletes the old rows and
 * sleeps a second per range. Each level catches its own errors, so one failure does not stop later
 * ranges, sequences or helpdesks.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class RequestConversationDataDeletionTask implements Task{

	/**
	 * The logger takes RequestConversationMigrationTask's name, so its output is filed under that
	 * name.
	 */
	private Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) {
		try {
            logger.log(Level.INFO,"Request Conversation Data Deletion started");
            // Looks up the GlobalConfig row with category RequestNotificationMigration and
            // parameter CAN_SKIP. If no row exists, getRow gives null and the run goes on.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestNotificationMigration", QueryConstants.EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CAN_SKIP", QueryConstants.EQUAL));
    		DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig",crit);
    		Row row = dob.getRow("GlobalConfig");
    		if(row != null){
    			String value = row.getString("PARAMVALUE");
    			if("true".equals(value)) {
    				logger.log(Level.INFO,"Not running the schedule as conversation migration didn't happen during patch layer");
    				// This early return skips everything, including the IS_COMPLETED flag set at
    				// the end.
    				return;
    			}
    		}

	    	// A null or blank value skips all deletion, yet execution still reaches the lines that
	    	// mark the run completed.
	    	String gcValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Conversation_Migration_Details", "Request_Conversation_Migration");
	        if(gcValue != null && !"".equalsIgnoreCase(gcValue.trim())){
	            JSONObject convMigrationDetails = new JSONObject(gcValue);
	            if(!convMigrationDetails.isEmpty()){
	                // getLong throws if the descTimePeriod key is absent or not a number. That
	                // exception lands in the outer catch, so IS_COMPLETED is not written.
	                Long lastSixMonth = convMigrationDetails.getLong("descTimePeriod");
	                if(lastSixMonth != null) {
	                	logger.log(Level.INFO, "Last Six Month time before subtracting one day : {0}", new Object[] { lastSixMonth });
	                    Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(lastSixMonth);
						// This moves the cutoff one day later. Example: a stored time of midnight
						// on the 10th becomes midnight on the 11th, so rows up to a day newer than
						// the stored time also qualify.
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						lastSixMonth = calendar.getTimeInMillis();
						logger.log(Level.INFO, "Last Six Month time after subtracting one day : {0}", new Object[] { lastSixMonth });
						// A null criteria fetches every HelpDeskDetails row, so every helpdesk is
						// processed.
						DataObject helpdeskDO = DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null);
						Iterator hdItr = helpdeskDO.getRows("HelpDeskDetails");
						while(hdItr.hasNext())
						{
							Row helpDeskRow = (Row) hdItr.next();
							Long helpDeskID = (Long) helpDeskRow.get("ID");
							// optLong returns 0 when the JSON has no key for this helpdesk id.
							// executeQueryInRange treats 0 as "no maximum" and uses an offset of
							// 0.
							Long maxNotificationID = convMigrationDetails.optLong(helpDeskID.toString());
							// The per-helpdesk catch lets the next helpdesk run even if this one
							// throws.
							try {
								logger.log(Level.INFO,"Started for portal : {0}", new Object[]{helpDeskID});
								deleteConversationData(helpDeskID, lastSixMonth, maxNotificationID);
							} catch (Exception e) {
								logger.log(java.util.logging.Level.SEVERE, "Exception while trying to handling conversation inconsistent or data deletion");
								e.printStackTrace();
							}
						}
					}
	            }
	        }
	        logger.log(Level.INFO,"Conversation old data deletion schedule completed");
	        // Written even when some ranges or helpdesks failed, because those errors are caught
	        // lower down. Only the early return or an exception reaching the outer catch prevents
	        // it.
	        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "Request_Conversation_Data_Deletion", "true");
        }catch(Exception e){
            logger.log(java.util.logging.Level.SEVERE, "Exception while deleting conversation old table datas");
            e.printStackTrace();
        }
	}

	/**
	 * Collects the first column of every result row as a Long. The list is filled from inside the
	 * transformer callback. After logging, the exception is rethrown so the caller's per-range
	 * catch skips that range.
	 */
	private ArrayList<Long> executeQueryAndGetAsList(String query) throws Exception{
		ArrayList<Long> ids = new ArrayList<>();
		try {
			SDQueryExecutor.execQuery(query, (SDQueryExecutor.SDDataSetTransformer<Void>) ds -> {
					while(ds.next()){
						ids.add(ds.getLong(1));
					}
					return null;
			});
		}catch(Exception e){
			logger.log(java.util.logging.Level.SEVERE, "Exception while executing query");
			e.printStackTrace();
			throw e;
		}
		return ids;
	}

	/**
	 * type picks the notification or the conversation branch. Any other value does nothing.
	 * portalStartSeq is the lower id bound, and lastSixMonth is the date cutoff every old-side
	 * query applies.
	 */
	public void executeQueryInRange(String type, Long helpDeskID,Long lastSixMonth,Long maxNotificationID,Long portalStartSeq) throws Exception{
		// Offset added to each conversation id when it is copied into RequestNotificationToDesc.
		// Example: maxNotificationID 5000 and portalStartSeq 1000 give 5000 - 1000 + 5 = 4005. A
		// null or non-positive maximum gives 0. Only the conversation branch uses it.
		Long idToAdd = (maxNotificationID == null || maxNotificationID <= 0) ? 0l: (maxNotificationID - portalStartSeq + 5);
		// BETWEEN is inclusive, so each range spans maxRecords + 1 ids, and the next range starts
		// one past its end. Example: starting at 1, the ranges are 1..101, then 102..202.
		Long maxRecords = 100l;
			if("notification".equals(type)){
				// Only min and max apply the start-sequence filter. The batch queries filter by
				// helpdesk, id range and date, so a recent row whose id falls between min and max
				// is neither checked nor deleted.
				Long startCount = getMaxID("select min(notification.notificationid) from notification inner join notify_workorder on notification.notificationid=notify_workorder.notificationid inner join workorder on workorder.workorderid=notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notification.notificationdate < "+lastSixMonth+" and notification.notificationid>="+portalStartSeq);
				Long maxCount = getMaxID("select max(notification.notificationid) from notification inner join notify_workorder on notification.notificationid=notify_workorder.notificationid inner join workorder on workorder.workorderid=notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notification.notificationdate < "+lastSixMonth+" and notification.notificationid>="+portalStartSeq);
				logger.log(Level.INFO,"Notification startCount : {0} and MaxCount : {1}", new Object[] {startCount,maxCount});
				// getMaxID returns 0 when the query yields no rows. Requiring both bounds to be
				// positive then skips the helpdesk's notification pass entirely.
				if(startCount > 0 && maxCount > 0){
					for(;startCount <= maxCount;startCount=startCount+maxRecords+1){
						try{
							Long endLimit = startCount+maxRecords;
							// Old-side ids: notifications of this helpdesk in the range, older
							// than the cutoff, that still have a NotificationToDesc row.
							String oldTableQuery = "select notificationtodesc.notificationid from notificationtodesc inner join notification on notification.notificationid=notificationtodesc.notificationid inner join notify_workorder on notify_workorder.notificationid=notification.notificationid inner join workorder on workorder.workorderid = notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notification.notificationdate < "+lastSixMonth+" and notification.notificationid between "+startCount+" and "+endLimit;
							ArrayList<Long> oldList = executeQueryAndGetAsList(oldTableQuery);
							if(oldList.size() > 0) {
								// New-side ids: migrated non-conversation descriptions in the same
								// id range. Notifications keep their id when migrated, so the two
								// lists compare directly, and no date filter is needed here.
								String newTableQuery = "select requestnotificationtodesc.notificationid from requestnotificationtodesc inner join requestnotification on requestnotification.notificationid=requestnotificationtodesc.notificationid inner join notify_workorder on notify_workorder.notificationid=requestnotification.notificationid inner join workorder on workorder.workorderid = notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and requestnotification.notificationtype!='CONVERSATION' and requestnotification.notificationid between "+startCount+" and "+endLimit;
								ArrayList<Long> newList = executeQueryAndGetAsList(newTableQuery);
								// Extra ids on the new side do not matter. Example: old [5,7] and
								// new [5,6,7] pass, and the range is deleted.
								if(newList.containsAll(oldList)){
									logger.log(Level.INFO,"Before and after count is same. Hence proceeding for deletion");
									// Deletes every old notification of this helpdesk in the id
									// range, not only the ids in oldList.
									SDQueryExecutor.execUpdate("delete from notification where notificationid in (select notf.notificationid from notification notf inner join notify_workorder on notify_workorder.notificationid=notf.notificationid inner join workorder on workorder.workorderid = notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notf.notificationdate < "+lastSixMonth+" and notf.notificationid between "+startCount+" and "+endLimit+")");
									logger.log(Level.INFO,"Deletion from Notification table is successful for range : {0} and {1}", new Object[] {startCount,endLimit});
								}else{
									logger.log(Level.INFO,"Inconsistency found in Ids for range : {0} and {1}", new Object[] {startCount,endLimit});
									// Leaves only the old ids that lack a migrated copy. Example:
									// old [5,7,9] minus new [5,9] leaves [7].
									oldList.removeAll(newList);
									String listString = oldList.stream().map(Object::toString).collect(Collectors.joining(","));
									logger.log(Level.INFO,"list as string : {0}", new Object[] {listString});
									try{
										// SELECT * copies whole rows, so the two tables must have
										// the same columns in the same order.
										String insertQuery = "insert into RequestNotificationToDesc (Select * from NotificationToDesc where notificationid in ("+listString+"))";
										SDQueryExecutor.execUpdate(insertQuery);
										logger.log(Level.INFO,"Inserting inconsistent data is successfull");
										// Deletion runs only after the bulk insert has succeeded.
										// If the insert fails, control goes to the per-id path
										// instead.
										SDQueryExecutor.execUpdate("delete from notification where notificationid in (select notf.notificationid from notification notf inner join notify_workorder on notify_workorder.notificationid=notf.notificationid inner join workorder on workorder.workorderid = notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notf.notificationdate < "+lastSixMonth+" and notf.notificationid between "+startCount+" and "+endLimit+")");
										logger.log(Level.INFO,"Deletion from Notification table is successful for range : {0} and {1}", new Object[] {startCount,endLimit});
									}catch(Exception e){
										logger.log(java.util.logging.Level.SEVERE, "Exception while trying to invoke inconsistent data in bulk.");
										e.printStackTrace();
										// Fallback path: copies the missing ids one at a time and
										// records each one that succeeds. Only those recorded ids
										// are deleted afterwards, so an id whose copy failed keeps
										// its old row.
										ArrayList<Long> insertedIds = new ArrayList<Long>();
										Iterator itr = oldList.iterator();
										while(itr.hasNext()) {
											Long notificationId = (Long) itr.next();
											try {
												String insertQuery = "insert into RequestNotificationToDesc (Select * from NotificationToDesc where notificationid ="+notificationId+")";
												SDQueryExecutor.execUpdate(insertQuery);
												logger.log(Level.INFO,"Inserting inconsistent data is successfull for {0}", new Object[]{notificationId});
												insertedIds.add(notificationId);
											} catch (Exception ex) {
												logger.log(java.util.logging.Level.SEVERE, "Exception while inserting inconsistent data one by one for notification id : {0}",new Object[]{notificationId});
												ex.printStackTrace();
											}

										}
										if(insertedIds.size() > 0) {
											String delString = insertedIds.stream().map(Object::toString).collect(Collectors.joining(","));
											// Deletes by id alone, with no helpdesk or date
											// filter. These ids already came from the filtered
											// old-side query.
											SDQueryExecutor.execUpdate("delete from notification where notification.notificationid in ("+delString+")");
											logger.log(Level.INFO,"Deletion successful for inserted ids alone");
										}
									}
								}
							}
						}catch(Exception e){
							// A failed range is logged, and the loop moves on to the next range.
							String errorMsg = "Exception while deleting notification for start index :"+startCount+" with error : "+e.getMessage();
							logger.log(java.util.logging.Level.SEVERE, errorMsg);
							e.printStackTrace();
						}
						// The pause runs after every range, failed ones included. Example: ids
						// 1..10100 make 100 ranges, so the pass takes at least 100 seconds.
						Thread.sleep(1000);
					}

				}

			}else if("conversation".equals(type)){
				// Same bounds logic as the notification branch, this time over conversations that
				// still have a ConversationDescription row.
				Long startCount = getMaxID("select min(t1.conversationid) from conversationdescription as t1 inner join conversation as t2  on t2.conversationid = t1.conversationid inner join workorder as t3 on t2.workorderid = t3.workorderid where t2.createdtime < "+lastSixMonth+" and t3.helpdeskid="+helpDeskID+" and t2.conversationid >="+portalStartSeq);
				Long maxCount = getMaxID("select max(t1.conversationid) from conversationdescription as t1 inner join conversation as t2  on t2.conversationid = t1.conversationid inner join workorder as t3 on t2.workorderid = t3.workorderid where t2.createdtime < "+lastSixMonth+" and t3.helpdeskid="+helpDeskID+" and t2.conversationid >="+portalStartSeq);
				logger.log(Level.INFO,"Conversation StartCount : {0} and MaxCount : {1}", new Object[] {startCount,maxCount});
				if(startCount > 0 && maxCount > 0){
					for(;startCount <= maxCount;startCount=startCount+maxRecords+1){
						try{
							Long endLimit = startCount+maxRecords;
							String oldTableQuery = "select conversationdescription.conversationid from conversationdescription inner join conversation on conversation.conversationid=conversationdescription.conversationid inner join workorder on workorder.workorderid = conversation.workorderid where workorder.helpdeskid="+helpDeskID+" and conversation.createdtime < "+lastSixMonth+" and conversation.conversationid between "+startCount+" and "+endLimit;
							ArrayList<Long> oldList = executeQueryAndGetAsList(oldTableQuery);
							if(oldList.size() > 0) {
								// Migrated conversations get new notification ids, so they are
								// matched through old_conv_id, their original conversation id, and
								// only CONVERSATION-type rows count.
								String newTableQuery = "select requestnotification.old_conv_id from requestnotificationtodesc inner join requestnotification on requestnotification.notificationid=requestnotificationtodesc.notificationid inner join notify_workorder on notify_workorder.notificationid=requestnotification.notificationid inner join workorder on workorder.workorderid = notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and requestnotification.notificationtype='CONVERSATION' and requestnotification.old_conv_id between "+startCount+" and "+endLimit;
								ArrayList<Long> newList = executeQueryAndGetAsList(newTableQuery);
								if(newList.containsAll(oldList)){
									logger.log(Level.INFO,"Before and after count is same. Hence proceeding for deletion");
									// Deletes every conversation of this helpdesk in the range
									// older than the cutoff, not only the ids in oldList.
									SDQueryExecutor.execUpdate("delete from conversation where conversationid in (select conv.conversationid from conversation conv inner join workorder on workorder.workorderid = conv.workorderid where workorder.helpdeskid="+helpDeskID+" and conv.createdtime < "+lastSixMonth+" and conv.conversationid between "+startCount+" and "+endLimit+")");
									logger.log(Level.INFO,"Deletion from Conversation table is successful for range : {0} and {1}", new Object[] {startCount,endLimit});
								}else{
									logger.log(Level.INFO,"Inconsistency found in Ids for range : {0} and {1}", new Object[] {startCount,endLimit});
									oldList.removeAll(newList);
									String listString = oldList.stream().map(Object::toString).collect(Collectors.joining(","));
									logger.log(Level.INFO,"list as string : {0}", new Object[] {listString});
									try{
										// Copies the description and attachment under id
										// conversationid + idToAdd. Example: conversation 1200
										// with idToAdd 4005 becomes id 5205.
										String insertQuery = "insert into RequestNotificationToDesc(notificationid,description,attachmentid) Select ConversationDescription.conversationid+"+idToAdd+",ConversationDescription.description,ConversationDescription.attachmentid from ConversationDescription where ConversationDescription.conversationid in ("+listString+")";
										SDQueryExecutor.execUpdate(insertQuery);
										logger.log(Level.INFO,"Inserting inconsistent data is successfull");
										SDQueryExecutor.execUpdate("delete from conversation where conversationid in (select conv.conversationid from conversation conv inner join workorder on workorder.workorderid = conv.workorderid where workorder.helpdeskid="+helpDeskID+" and conv.createdtime < "+lastSixMonth+" and conv.conversationid between "+startCount+" and "+endLimit+")");
										logger.log(Level.INFO,"Deletion from Conversation table is successful for range : {0} and {1}", new Object[] {startCount,endLimit});
									}catch(Exception e){
										logger.log(java.util.logging.Level.SEVERE, "Exception while trying to invoke inconsistent data in bulk.");
										e.printStackTrace();
										ArrayList<Long> insertedIds = new ArrayList<Long>();
										Iterator itr = oldList.iterator();
										while(itr.hasNext()) {
											Long conversationId = (Long) itr.next();
											try {
												// Same copy for a single conversation, so one bad
												// row does not block the rest of the list.
												String insertQuery = "insert into RequestNotificationToDesc(notificationid,description,attachmentid) Select ConversationDescription.conversationid+"+idToAdd+",ConversationDescription.description,ConversationDescription.attachmentid from ConversationDescription where ConversationDescription.conversationid ="+conversationId;
												SDQueryExecutor.execUpdate(insertQuery);
												logger.log(Level.INFO,"Inserting inconsistent data is successfull for {0}", new Object[]{conversationId});
												insertedIds.add(conversationId);
											} catch (Exception ex) {
												logger.log(java.util.logging.Level.SEVERE, "Exception while inserting inconsistent data one by one for conversationId : {0}",new Object[]{conversationId});
												ex.printStackTrace();
											}
										}
										if(insertedIds.size() > 0) {
											String delString = insertedIds.stream().map(Object::toString).collect(Collectors.joining(","));
											// Deletes by the original conversation ids, not by the
											// shifted ids that were inserted.
											SDQueryExecutor.execUpdate("delete from conversation where conversation.conversationid in ("+delString+")");
											logger.log(Level.INFO,"Deletion successful for inserted ids alone");
										}

									}
								}
							}
						}catch(Exception e){
							String errorMsg = "Exception while deleting conversation for start index :"+startCount+" with error : "+e.getMessage();
							logger.log(java.util.logging.Level.SEVERE, errorMsg);
							e.printStackTrace();
						}
						Thread.sleep(1000);
					}
				}
			}
	}

	/**
	 * Returns the first column of the last result row, or 0 when there are no rows. It is used for
	 * both the min and the max queries, each of which gives one row.
	 */
	private Long getMaxID(String queryString) throws Exception{
		return SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<Long>() {
			@Override
			public Long transform(DataSet ds) throws SQLException {
				Long max = 0L;
				while(ds.next()) {
					max =  ds.getAsLong(1);
				}
				return max;
			}
		});
	}
	/**
	 * Only writes a log line. It sets nothing that the loops check, so a run in progress keeps
	 * going.
	 */
	@Override
	public void stopTask() {
		logger.log(Level.INFO,"RequestConversationDataDeletion ---> stopTask() called ... ");
	}

	/**
	 * Runs both passes from inside the callback of the start-sequence query. Each sequence gets
	 * its own lower id bound and its own idToAdd. The notification and conversation passes have
	 * separate catches, so a failed notification pass still lets the conversation pass run.
	 */
	private void deleteConversationData(Long helpdeskId,Long lastSixMonth, Long maxNotificationId) throws Exception{

        logger.log(java.util.logging.Level.INFO,"Conversation/Notification data deletion started");

        try {

            // Sequences come in ascending order. Each one is only a lower bound on ids, so a
            // higher sequence scans ids an earlier pass already reached and finds only rows that
            // pass left.
            String portalQuery = "select start_sequence from esmsequenceconfig where helpdeskid="+helpdeskId+" order by start_sequence asc";
            SDQueryExecutor.execQuery(portalQuery, (SDQueryExecutor.SDDataSetTransformer<Void>) ds -> {
                    while(ds.next()){
                        try{
                            Long portalStartSeq = ds.getLong(1);
                            logger.log(java.util.logging.Level.INFO,"Portal start sequence for helpdeskid : {0} is {1}", new Object[]{helpdeskId, portalStartSeq});
                            try {
								executeQueryInRange("notification", helpdeskId,lastSixMonth,maxNotificationId,portalStartSeq);
								logger.log(java.util.logging.Level.INFO,"Deletion from Notification table is successful");
							} catch (Exception e1) {
								logger.log(java.util.logging.Level.SEVERE, "Exception while deleting notification data older than six months");
								e1.printStackTrace();
							}
                            try {
								executeQueryInRange("conversation",helpdeskId,lastSixMonth,maxNotificationId,portalStartSeq);
								logger.log(java.util.logging.Level.INFO,"Deletion from Conversation table is successful");
							} catch (Exception e1) {
								logger.log(java.util.logging.Level.SEVERE, "Exception while deleting conversation data older than six months");
								e1.printStackTrace();
							}
                        }catch(Exception e1){
                            logger.log(java.util.logging.Level.SEVERE, "Exception while deleting conversation data");
                            e1.printStackTrace();
                        }
                    }
                    return null;
            });

        }catch(Exception e){
            logger.log(java.util.logging.Level.SEVERE, "Exception while trying to delete conversation data");
            e.printStackTrace();
        }
    }
}
