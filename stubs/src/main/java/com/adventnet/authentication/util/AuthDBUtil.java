/* Stand-in for the maker's sign-in framework: the account rows of a login, and a credential built from them. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AuthDBUtil
{
    /** AaaLogin and AaaAccount rows of the login in the service; a null domain matches a login without one. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL))
            .and(new Criteria(Column.getColumn("AaaAccount", "SERVICE_NAME"), serviceName, QueryConstants.EQUAL)));
        DataObject account = DataAccess.get(query);
        if (account.isEmpty())
        {
            throw new DataAccessException("No account for login " + loginName + " in " + serviceName);
        }
        return account;
    }

    public static WritableCredential constructCredential(DataObject accountDO)
    {
        Row login = accountDO.getRow("AaaLogin");
        Row account = accountDO.getRow("AaaAccount");
        return new WritableCredential(login.getLong("USER_ID"), account.getLong("ACCOUNT_ID"), login.getString("NAME"), login.getString("DOMAINNAME"));
    }
}
