/*
 * Drives approval reminders for each module in a fixed order. A pending...Do call fetches the
 * waiting approvals with their approvers' contact rows. The matching pending-approvers call then
 * groups the addresses, sendReminderMail mails them, the reminder counts are raised, and history
 * rows are added. The thread's helpdesk and reminder_module must be set before any call, since the
 * query, the mail text and the history description all read them.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Approvals waiting on approvers (ApprovalDetails of the thread's helpdesk, by module), the
 * reminder mail, reminder counts and history. The thread's "reminder_module" picks the approvals:
 * "Approval" reminds of pending ones, "Clarification" of those on hold for clarification.
 */
public class ApprovalReminderUtil
{
    private static final Logger LOGGER = Logger.getLogger(ApprovalReminderUtil.class.getName());
    private static ApprovalReminderUtil approvalReminderUtil = new ApprovalReminderUtil();

    public static ApprovalReminderUtil getInstance()
    {
        return approvalReminderUtil;
    }

    public DataObject pendingReqApprovalDo() throws Exception
    {
        return pendingApprovalDo("Request");
    }

    public DataObject pendingPOApprovalDo() throws Exception
    {
        return pendingApprovalDo("PurchaseOrder");
    }

    public DataObject pendingPRApprovalDo() throws Exception
    {
        return pendingApprovalDo("PurchaseRequest");
    }

    public DataObject pendingChangeApprovalDo() throws Exception
    {
        return pendingApprovalDo("Change");
    }

    public DataObject pendingReleaseApprovalDo() throws Exception
    {
        return pendingApprovalDo("Release");
    }

    /** The waiting approvals of the module whose approver has a mail address, with that address. */
    private DataObject pendingApprovalDo(String module) throws Exception
    {
        // Any reminder_module other than Clarification, including none, selects Pending approvals.
        String status = "Clarification".equals(MDHThreadLocal.getAdditionalInfo("reminder_module")) ? "Clarification" : "Pending";
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        // The INNER join on APPROVERID = USER_ID drops any approval whose approver has no contact
        // row.
        query.addJoin(new Join("ApprovalDetails", "AaaContactInfo", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        // The four conditions are ANDed together; NOT_EQUAL null keeps only approvers whose
        // EMAILID is set, and the helpdesk comes from the calling thread.
        query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "MODULE"), module, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUS"), status, QueryConstants.EQUAL))
            .and(new Criteria(Column.getColumn("ApprovalDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
            .and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL)));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * The five module-named getters share one body, since the data object passed in already holds
     * only one module's approvals.
     */
    public HashMap getRequestPendingApprovers(DataObject approvalDO) throws Exception
    {
        return pendingApprovers(approvalDO);
    }

    public HashMap getPOPendingApprovers(DataObject approvalDO) throws Exception
    {
        return pendingApprovers(approvalDO);
    }

    public HashMap getPRPendingApprovers(DataObject approvalDO) throws Exception
    {
        return pendingApprovers(approvalDO);
    }

    public HashMap getChangePendingApprover(DataObject approvalDO) throws Exception
    {
        return pendingApprovers(approvalDO);
    }

    public HashMap getReleasePendingApprover(DataObject approvalDO) throws Exception
    {
        return pendingApprovers(approvalDO);
    }

    /**
     * "Contact": the approvers' addresses, each once; "Entities": by entity id, the addresses of its
     * approvers. Empty when nothing is waiting.
     */
    private HashMap pendingApprovers(DataObject approvalDO)
    {
        // A raw HashMap whose keys are Contact and Entities; addReminderHistory casts Entities
        // back to a map from entity id to addresses.
        HashMap map = new HashMap();
        ArrayList<String> contacts = new ArrayList<>();
        // LinkedHashMap keeps entities in the order their approvals were read, so history rows are
        // added in that order.
        Map<Long, ArrayList<String>> entities = new LinkedHashMap<>();
        for (Iterator<Row> it = approvalDO.getRows("ApprovalDetails"); it.hasNext();)
        {
            Row approval = it.next();
            // The approver's address is found among the contact rows of the same data object,
            // matching USER_ID to APPROVERID.
            String mail = (String) approvalDO.getValue("AaaContactInfo", "EMAILID", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), approval.get("APPROVERID"), QueryConstants.EQUAL));
            // Keeps first-seen order without duplicates, so approvals by approvers A, B and A give
            // Contact [A, B].
            if (!contacts.contains(mail))
            {
                contacts.add(mail);
            }
            // Each entity's list keeps duplicates, so entity 7 with two approvals by A gives 7 ->
            // [A, A].
            entities.computeIfAbsent(approval.getLong("ENTITYID"), id -> new ArrayList<>()).add(mail);
        }
        // An empty map has no Entities entry, and addReminderHistory needs that entry.
        if (!contacts.isEmpty())
        {
            map.put("Contact", contacts);
            map.put("Entities", entities);
        }
        return map;
    }

    /** One mail to all the addresses (as blind copies); false when it could not be sent. */
    public boolean sendReminderMail(ArrayList mailIds)
    {
        // The thread's reminder_module picks the resource keys, so Approval gives
        // sdp.approval.reminder.Approval.subject; a missing key throws and is caught below.
        String module = MDHThreadLocal.getAdditionalInfo("reminder_module");
        ResourceBundle resources = ResourceBundle.getBundle("ApplicationResources");
        try
        {
            // to is null, so every address goes in BCC and approvers don't see one another; the
            // addresses are joined with commas for InternetAddress.parse.
            NotificationFactory.getInstance().sendMailNotification(null, resources.getString("sdp.approval.reminder." + module + ".subject"), resources.getString("sdp.approval.reminder." + module + ".content"), String.join(",", mailIds));
            return true;
        }
        catch (Exception e)
        {
            // Failures are logged and reported as false instead of being thrown, which leaves the
            // caller to decide whether to raise the counts.
            LOGGER.log(Level.SEVERE, "Approval reminder mail could not be sent", e);
            return false;
        }
    }

    public void updateReqReminderCount(DataObject approvalDO) throws Exception
    {
        updateReminderCount(approvalDO);
    }

    public void updatePOReminderCount(DataObject approvalDO) throws Exception
    {
        updateReminderCount(approvalDO);
    }

    public void updatePRReminderCount(DataObject approvalDO) throws Exception
    {
        updateReminderCount(approvalDO);
    }

    public void updateChangeReminderCount(DataObject approvalDO) throws Exception
    {
        updateReminderCount(approvalDO);
    }

    public void updateReleaseReminderCount(DataObject approvalDO) throws Exception
    {
        updateReminderCount(approvalDO);
    }

    private void updateReminderCount(DataObject approvalDO) throws Exception
    {
        for (Iterator<Row> it = approvalDO.getRows("ApprovalDetails"); it.hasNext();)
        {
            Row approval = it.next();
            // Every approval in the data object gets one more reminder, so 2 becomes 3, and all
            // rows are saved by one update after the loop.
            approval.set("REMINDERCOUNT", approval.getInt("REMINDERCOUNT") + 1);
            approvalDO.updateRow(approval);
        }
        DataAccessUtil.getInstance().update(approvalDO);
    }

    /**
     * Request, Change and Release history go through addReminderHistory with their module name,
     * while purchase orders reach it through POUtil.
     */
    public void addHistoryForRequest(HashMap pendingMap) throws Exception
    {
        addReminderHistory("Request", pendingMap);
    }

    public void addHistoryForChange(HashMap pendingMap) throws Exception
    {
        addReminderHistory("Change", pendingMap);
    }

    public void addHistoryForRelease(HashMap pendingMap) throws Exception
    {
        addReminderHistory("Release", pendingMap);
    }

    /** One history row per entity of the module's pending map, naming the approvers reminded. */
    public void addReminderHistory(String module, HashMap pendingMap) throws Exception
    {
        DataObject historyDO = new DataObject();
        // Casts Entities to a map from entity id to addresses; a map without Entities throws
        // NullPointerException here.
        for (Map.Entry<Long, ArrayList<String>> entity : ((Map<Long, ArrayList<String>>) pendingMap.get("Entities")).entrySet())
        {
            Row row = new Row("ApprovalHistory");
            row.set("MODULE", module);
            row.set("ENTITYID", entity.getKey());
            // With reminder_module Approval and addresses a and b, the description is "Approval
            // reminder sent to a, b"; an address repeats when one approver had several approvals
            // on the entity.
            row.set("DESCRIPTION", MDHThreadLocal.getAdditionalInfo("reminder_module") + " reminder sent to " + String.join(", ", entity.getValue()));
            row.set("HISTORYTIME", System.currentTimeMillis());
            historyDO.addRow(row);
        }
        DataAccessUtil.getInstance().add(historyDO);
    }
}
