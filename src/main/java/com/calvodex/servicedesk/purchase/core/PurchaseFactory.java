package com.calvodex.servicedesk.purchase.core;

import com.adventnet.servicedesk.utils.ApprovalReminderUtil;

import java.util.HashMap;

/**
 * Operations of one purchase entity ("PurchaseRequest", ...).
 */
public class PurchaseFactory
{
    private final String entityName;

    public PurchaseFactory(String entityName)
    {
        this.entityName = entityName;
    }

    /** The reminder history of this entity's records in the pending approvers map. */
    public void addApprRemindHistoryforPR(HashMap pendingMap) throws Exception
    {
        ApprovalReminderUtil.getInstance().addReminderHistory(entityName, pendingMap);
    }
}
