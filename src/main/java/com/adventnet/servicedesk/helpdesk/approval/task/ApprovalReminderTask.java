/*
 * Scheduled task that sends reminder mail to approvers who have pending approvals in one helpdesk
 * portal. The schedule name encodes the reminder module and the portal id. Contacts from pending
 * request approvals are always collected. For the Approval module, contacts from purchase orders
 * and purchase requests are also collected when Purchase is enabled, and contacts from changes and
 * releases when ChangeModule is enabled. All contacts are de-duplicated into one mail. Only after
 * a successful send does the task update reminder counts and history for each kind that
 * contributed. It then writes a system log entry, and any exception is logged and recorded as an
 * error entry instead.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalReminderTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ApprovalReminderTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        try {
            LOGGER.log(Level.INFO, "executing task ApprovalReminder : ");
            ApprovalReminderUtil apprRemindUtil = ApprovalReminderUtil.getInstance();
            DataObject taskDO = context.getTaskInputDO();
            // The schedule name is split on '_'. A first part of exactly
            // "ApprovalReminderSchedule" means Approval, and anything else means Clarification.
            // The second part is the portal id. Example: "ApprovalReminderSchedule_3" gives
            // Approval for portal 3. A name without a second part or with a non-numeric id throws,
            // and the catch below handles it.
            Row scheduleRow = taskDO.getRow("Schedule");
            String schedule_name = scheduleRow.getString("SCHEDULE_NAME");
            String[] schedule_name_parts = schedule_name.split("_");
            String reminder_module = schedule_name_parts[0].equals("ApprovalReminderSchedule") ? "Approval" : "Clarification";
            Long helpDeskId = Long.parseLong(schedule_name_parts[1]);
            // The module and portal id are placed in thread-local context before any of the
            // pending-approval lookups below run on this thread.
            MDHThreadLocal.setAdditionalInfo("reminder_module", reminder_module);//No I18N
            MDHThreadLocal.setHelpdeskId(helpDeskId);

            DataObject poDob = null;
            DataObject prDob = null;
            DataObject reqDob = null;
            DataObject changeDob = null;
            DataObject releaseDob = null;
            HashMap pendingReqMap = null;
            HashMap pendingPoMap = null;
            HashMap pendingChangeMap = null;
            HashMap pendingPrMap = null;
            HashMap pendingReleaseMap = null;
            // A set, so an approver pending on several records or kinds appears only once in the
            // single reminder mail.
            Set mailsToRemind = new HashSet();
            // Each flag records whether its kind added contacts. Only flagged kinds get their
            // counts and history updated after sending.
            boolean isPoApprover = false;
            boolean isChangeApprover = false;
            boolean isRequestApprover = false;
            boolean isPrApprover = false;
            boolean isApprovalRemMailSent = false;
            boolean isReleaseApprover = false;

            reqDob = apprRemindUtil.pendingReqApprovalDo();
            pendingReqMap = apprRemindUtil.getRequestPendingApprovers(reqDob);
            // A null map, or one without a "Contact" entry, adds nothing and leaves the flag
            // false.
            if (pendingReqMap != null && pendingReqMap.containsKey("Contact")) {
                mailsToRemind.addAll((ArrayList) pendingReqMap.get("Contact"));
                isRequestApprover = true;
            }
            // Clarification reminders cover requests only. Purchase, change and release approvals
            // are gathered only for the Approval module.
            if (!reminder_module.equals("Clarification")) {
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
                    poDob = apprRemindUtil.pendingPOApprovalDo();
                    pendingPoMap = apprRemindUtil.getPOPendingApprovers(poDob);
                    if (pendingPoMap != null && pendingPoMap.containsKey("Contact")) {
                        mailsToRemind.addAll((ArrayList) pendingPoMap.get("Contact"));
                        isPoApprover = true;
                    }
                    prDob = apprRemindUtil.pendingPRApprovalDo();
                    pendingPrMap = apprRemindUtil.getPRPendingApprovers(prDob);
                    if (pendingPrMap != null && pendingPrMap.containsKey("Contact")) {
                        mailsToRemind.addAll((ArrayList) pendingPrMap.get("Contact"));
                        isPrApprover = true;
                    }
                }
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    changeDob = apprRemindUtil.pendingChangeApprovalDo();
                    pendingChangeMap = apprRemindUtil.getChangePendingApprover(changeDob);
                    if (pendingChangeMap != null && pendingChangeMap.containsKey("Contact")) {
                        mailsToRemind.addAll((ArrayList) pendingChangeMap.get("Contact"));
                        isChangeApprover = true;
                    }
                }
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    releaseDob = apprRemindUtil.pendingReleaseApprovalDo();
                    pendingReleaseMap = apprRemindUtil.getReleasePendingApprover(releaseDob);
                    if(pendingReleaseMap != null && pendingReleaseMap.containsKey("Contact")){
                        mailsToRemind.addAll((ArrayList) pendingReleaseMap.get("Contact"));
                        isReleaseApprover = true;
                    }
                }
            }
            // With no contacts, no mail is sent, and counts and history are left as they are.
            if (!mailsToRemind.isEmpty()) {
                isApprovalRemMailSent = apprRemindUtil.sendReminderMail(new ArrayList(mailsToRemind));
                // Counts and history change only when the send reports success. A failed send
                // leaves every record unchanged.
                if (isApprovalRemMailSent) {
                    if (isRequestApprover) {
                        apprRemindUtil.updateReqReminderCount(reqDob);
                        apprRemindUtil.addHistoryForRequest(pendingReqMap);
                    }
                    if (isChangeApprover) {
                        apprRemindUtil.updateChangeReminderCount(changeDob);
                        apprRemindUtil.addHistoryForChange(pendingChangeMap);
                    }
                    if(isReleaseApprover){
                        apprRemindUtil.updateReleaseReminderCount(releaseDob);
                        apprRemindUtil.addHistoryForRelease(pendingReleaseMap);
                    }
                    // Purchase orders and purchase requests add history before updating the count.
                    // The other kinds update the count first.
                    if (isPoApprover) {
                        POUtil.getInstance().addApprRemindHistory(pendingPoMap);
                        apprRemindUtil.updatePOReminderCount(poDob);
                    }
                    if (isPrApprover) {
                        new PurchaseFactory("PurchaseRequest").addApprRemindHistoryforPR(pendingPrMap);//No I18N
                        apprRemindUtil.updatePRReminderCount(prDob);
                    }
                }
            }
            // Reached only when nothing above threw. The log title and message depend on the
            // module.
            if ("Approval".equals(reminder_module)) {
                ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", 
                "Approval Reminder Schedule Completed successfully for Portal id: " + helpDeskId, 
                "INFO", 2, 4);//No I18N
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Approval Clarification Reminder", "Schedule", 
                "Approval Clarification Reminder Schedule Completed successfully for Portal id: " + helpDeskId, "INFO", 
                   2, 4);//No I18N
            }
        }
        catch (Exception e) {
            // Any failure ends up here, including a bad schedule name, a lookup error or a send
            // error. The error entry uses the Approval Reminder title for both modules.
            LOGGER.log(Level.SEVERE, "Exception executing task ApprovalReminder", e);
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", 
                "Error while sending reminder for Pending Approvals" + e, "ERROR", 1, 4);//No I18N
            } 
            catch (Exception e1) {
                // A failure while writing the error log is only printed, so executeTask never lets
                // an exception escape.
                e1.printStackTrace();
            }
        }

    }

    /**
     * Only logs. executeTask keeps no state that stopping would need to release or interrupt.
     */
    @Override
    public void stopTask() {
        LOGGER.log(Level.INFO, "ApprovalReminder ---> stopTask() called ... ");

    }

}
