/*
 * Runs a scheduled task reminder: from the scheduler's Task_Input row it finds the task, switches
 * the thread to that task's helpdesk and may email the task owner. getTaskId maps the schedule or
 * instance ID to a task ID, and gethelpdeskID maps that to a helpdesk. Both values are resolved
 * before the task details are loaded. The thread's previous helpdesk is put back when executeTask
 * ends.
 */
package com.adventnet.servicedesk.helpdesk.workorder.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledTaskReminder implements Task {

	private static Logger logger = Logger.getLogger(ScheduledTaskReminder.class.getName());

	/**
	 * A mail is sent only when all of these hold: the task is not Closed, REMINDBEFORE is set,
	 * EventReminder_Notify is enabled, the owner has an e-mail address, and the task is not
	 * trashed. All failures are printed and never rethrown.
	 */
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
		Long helpdeskID=null;
                // Saved so the finally block can restore it. That includes the early return when
                // Task_Input is absent.
                Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {

			DataObject taskDO = context.getTaskInputDO();

			Long taskID = null;
			Long scheduleID = null;
			Long instanceID = null;

			if(!taskDO.containsTable("Task_Input")) {
				return;
			}

			scheduleID  = (Long) taskDO.getFirstValue("Task_Input","SCHEDULE_ID");
			instanceID =  (Long) taskDO.getFirstValue("Task_Input","INSTANCE_ID");

			// Both lookups go through DataAccessUtil under the caller's helpdesk context, because
			// the switch happens only after them.
			taskID = getTaskId(scheduleID, instanceID);
                         helpdeskID = gethelpdeskID(taskID);
                     // From here on, task details and notification settings are read in the task's
                     // own helpdesk.
                     MDHThreadLocal.setHelpdeskId(helpdeskID);
			logger.log(Level.INFO,"^^^^^^^^^^^^^^^taskId : {0}", taskID);

			DataObject daob = WorkOrderUtil.getInstance().getTaskDetails(taskID); 
			Row taskRow = daob.getRow("TaskTable");
			String taskStatus = taskRow.get("TASKSTATUS").toString();
                        Long remindBefore = taskRow.getLong("REMINDBEFORE");
			// A null TASKSTATUS would throw on toString above, and that exception is caught below.
			if(!"Closed".equalsIgnoreCase(taskStatus) && remindBefore != null){
				String ownerId = taskRow.get("USERID").toString();

				NotificationUtil nUtil = NotificationUtil.getInstance();
				ArrayList notTypes=new ArrayList();
				notTypes.add("EventReminder_Notify");
				String mailId=null;
				// The list holds only EventReminder_Notify, so the loop runs once.
				for(int count=0;count < notTypes.size();count++){
					String notType=(String)notTypes.get(count);

					logger.log(Level.INFO,"@@@@@@@@@@@@is enabled.= {0}" , nUtil.isNotificationEnabled(notType));
					if(!nUtil.isNotificationEnabled(notType)){
						continue;
					}

					DataObject notDO = nUtil.getNotificationDetails(notType);
					Row notRow = notDO.getRow("NotificationContent");
					// USERID is read as a string and parsed into a Long, so it must hold a number.
					mailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId),"E-Mail");logger.log(Level.FINE,"Notify email id : {0}", mailId);

					if(mailId != null){

						String titleM = (String)(notRow.get("SUBJECT"));
						String content = (String)(notRow.get("CONTENT"));logger.log(Level.FINE,"**********titleM********** {0}", titleM);logger.log(Level.FINE,"**********subject**********", content);
						// Placeholders in both the subject and the body are filled from the task
						// DataObject using the event-reminder replace list.
						titleM = nUtil.getReplacedString(titleM,daob,NotificationUtil.getReplaceListForEventReminder(),true);logger.log(Level.FINE,"$$$$$Title$$$$$$ {0}",titleM);
						content = nUtil.getReplacedString(content,daob,NotificationUtil.getReplaceListForEventReminder(),true);logger.log(Level.FINE,"$$$$$subject$$$$$$ {0}",content);
						// The trashed check comes after the subject and body are built, so a
						// trashed task still does that work but gets no mail.
						if(!taskRow.getBoolean("ISTRASHED")){
						NotificationFactory.getInstance().sendMailNotification(mailId,titleM,content,null);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
                finally{
                    // Restoring here keeps the pooled scheduler thread from carrying this task's
                    // helpdesk into its next job.
                    MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                }
	}
	public void stopTask() {
	}
	/**
	 * The lookup by schedule ID in ReminderToScheduleMapping wins. TaskScheduleReminder by
	 * instance ID is tried only when that finds no row.
	 */
	private Long getTaskId(Long scheduleId, Long instanceId) throws Exception
	{
		SelectQueryImpl taskTableQuery =new SelectQueryImpl(Table.getTable("ReminderToScheduleMapping"));
		taskTableQuery.addSelectColumn(Column.getColumn("ReminderToScheduleMapping","TASKID"));
		taskTableQuery.addSelectColumn(Column.getColumn("ReminderToScheduleMapping","SCHEDULE_ID"));

		Criteria cr1 =new Criteria(Column.getColumn("ReminderToScheduleMapping","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		taskTableQuery.setCriteria(cr1);

		DataObject daob=DataAccessUtil.getInstance().get(taskTableQuery);
		Row taskRow = daob.getRow("ReminderToScheduleMapping");

		if(taskRow == null){
			taskTableQuery =new SelectQueryImpl(Table.getTable("TaskScheduleReminder"));
			taskTableQuery.addSelectColumn(Column.getColumn("TaskScheduleReminder","TASKID"));
			taskTableQuery.addSelectColumn(Column.getColumn("TaskScheduleReminder","INSTANCE_ID"));
			cr1 =new Criteria(Column.getColumn("TaskScheduleReminder","INSTANCE_ID"),instanceId,QueryConstants.EQUAL);
			taskTableQuery.setCriteria(cr1);
			daob=DataAccessUtil.getInstance().get(taskTableQuery);
			taskRow = daob.getRow("TaskScheduleReminder");
		}

		// If neither table has a row, taskRow is null and this line throws, which executeTask
		// catches.
		return (Long) taskRow.get("TASKID");
	}
	private Long gethelpdeskID(Long taskId) throws Exception
	{

		SelectQueryImpl taskTableQuery =new SelectQueryImpl(Table.getTable("TaskTable"));
		taskTableQuery.addSelectColumn(Column.getColumn("TaskTable","TASKID"));
		taskTableQuery.addSelectColumn(Column.getColumn("TaskTable","HELPDESKID"));

		Criteria cr1 =new Criteria(Column.getColumn("TaskTable","TASKID"),taskId,QueryConstants.EQUAL);
		taskTableQuery.setCriteria(cr1);

		DataObject daob=DataAccessUtil.getInstance().get(taskTableQuery);
		Row taskRow = daob.getRow("TaskTable");

		// A missing TaskTable row makes this throw, so the helpdesk is never switched and no mail
		// is sent.
		return (Long) taskRow.get("HELPDESKID");
	}
}
