/*
 * Adds to a credential the name of every role its account is authorized for, using one query that
 * joins AaaAuthorizedRole to AaaRole on ROLE_ID and reads the role rows of the result; getInstance
 * hands out one shared instance.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * The roles of a user's account.
 */
public class MDHUsers
{
	/**
	 * Made when the class loads, so getInstance never returns null.
	 */
	private static MDHUsers mdhUsers = new MDHUsers();

	public static MDHUsers getInstance()
	{
		return mdhUsers;
	}

	public void addRolesForUser(WritableCredential credential) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		// The inner join drops any authorization whose ROLE_ID has no AaaRole row.
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), credential.getAccountId(), QueryConstants.EQUAL));
		DataObject roleDO = DataAccessUtil.getInstance().get(query);
		for (Iterator<Row> it = roleDO.getRows("AaaRole"); it.hasNext();)
		{
			// Names come from the AaaRole rows of the result, not from AaaAuthorizedRole, and each
			// row adds one role.
			credential.addRole(it.next().getString("NAME"));
		}
	}
}
