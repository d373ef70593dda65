/*
 * Sends each logged-in user a real-time notification that carries that user's count of pending
 * approvals. executeTask gets the logged-in user list from NotificationUtil and asks
 * MultiLevelApprovalUtil for each user's count. It wraps the count in a Message and sends it to
 * that user through NotificationServlet. A failure is logged and written to the system log for
 * that user only. stopTask only writes a log line.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.helpdesk.approval.task.ApprovalReminderTask;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PendingApprovalsTask implements Task{

    /**
     * The logger takes ApprovalReminderTask's name, so this task's output appears under that
     * logger name and its level settings.
     */
    private static Logger logger = Logger.getLogger(ApprovalReminderTask.class.getName());

    @Override
    public void executeTask(TaskContext taskcontext) {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO,"executing task PendingApprovals : ");
        // Each entry is cast to String and parsed as a user id. The catch sits inside the loop,
        // so one bad entry or failed send skips only that user.
        ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
        for(int i=0; i<intimate_tech_list.size(); i++) {
            try {
                Long pendingApprovalsCount= Long.valueOf(MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(Long.parseLong((String) intimate_tech_list.get(i))));
                // The count, turned to text, is the message body. The other fields are fixed and
                // the same for every user.
                Message notifCountMessage = new Message(pendingApprovalsCount.toString(), 0L, "Approvals", "GeneralNotifications", "PendingApprovalsCount",null);
                // The recipient key is the entry's own toString. That is the same string that was
                // parsed into the id above.
                NotificationServlet.sendUserMessage(intimate_tech_list.get(i).toString(), notifCountMessage);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception executing task PendingApprovals", e);
                try {
                    // Concatenating e appends the exception's toString to the log text. If this
                    // call fails, the failure is only printed, and the loop still moves on to the
                    // next user.
                    ServiceDeskUtil.getInstance().populateSystemLog("Pending Approvals", "Schedule",
                            "Error while fetching pending approvals count for a user"+e, "ERROR",1,4);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PendingApprovals ---> stopTask() called ... ");
    }
}
