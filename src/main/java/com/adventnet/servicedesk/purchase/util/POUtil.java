/*
 * Records purchase-order approval reminders by passing the pending approvers map to
 * ApprovalReminderUtil under the PurchaseOrder module; the map must hold the Entities entry, which
 * addReminderHistory reads.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.servicedesk.utils.ApprovalReminderUtil;

import java.util.HashMap;

/**
 * Purchase orders.
 */
public class POUtil
{
    private static POUtil poUtil = new POUtil();

    public static POUtil getInstance()
    {
        return poUtil;
    }

    /** The reminder history of the purchase orders in the pending approvers map. */
    public void addApprRemindHistory(HashMap pendingMap) throws Exception
    {
        ApprovalReminderUtil.getInstance().addReminderHistory("PurchaseOrder", pendingMap);
    }
}
