/*
 * Lists a user's group ids from UserGroupMembers, either for a given user id or for the signed-in
 * user taken from ServiceDeskUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The user groups a user belongs to (UserGroupMembers).
 */
public class UserGroupUtil
{
	private static UserGroupUtil userGroupUtil = new UserGroupUtil();

	public static UserGroupUtil getInstance()
	{
		return userGroupUtil;
	}

	public ArrayList getUserGroupsForLoggedInUser() throws Exception
	{
		return getUserGroupsForUser(ServiceDeskUtil.getInstance().getUserId());
	}

	public ArrayList getUserGroupsForUser(Long userId) throws Exception
	{
		ArrayList<Long> groups = new ArrayList<>();
		// Every membership row of the user is read, so a user in no group gives an empty list, not
		// null.
		DataObject groupDO = DataAccessUtil.getInstance().get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL));
		for (Iterator<Row> it = groupDO.getRows("UserGroupMembers"); it.hasNext();)
		{
			// Ids are added in the order the rows come, with duplicates kept. The raw ArrayList
			// holds Long values.
			groups.add(it.next().getLong("GROUPID"));
		}
		return groups;
	}
}
