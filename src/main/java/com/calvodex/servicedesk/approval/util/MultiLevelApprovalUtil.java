/*
 * Counts the approvals waiting on one approver: the ApprovalDetails rows whose APPROVERID is the
 * user and whose STATUS is the exact text "Pending".
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Approvals (ApprovalDetails) of every module.
 */
public class MultiLevelApprovalUtil
{
    private static MultiLevelApprovalUtil multiLevelApprovalUtil = new MultiLevelApprovalUtil();

    public static MultiLevelApprovalUtil getInstance()
    {
        return multiLevelApprovalUtil;
    }

    /** How many approvals wait on the user's decision. */
    public long getPendingApprovalsCountForUser(long userId) throws Exception
    {
        // Both conditions are ANDed, and the count is the number of ApprovalDetails rows in the
        // fetched DataObject.
        return DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUS"), "Pending", QueryConstants.EQUAL))).size("ApprovalDetails");
    }
}
