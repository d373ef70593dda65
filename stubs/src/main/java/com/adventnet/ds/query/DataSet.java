/* Stand-in for the maker's query framework: a forward-only view of a JDBC result set. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet
{
    private final ResultSet rs;

    public DataSet(ResultSet rs)
    {
        this.rs = rs;
    }

    public boolean next() throws SQLException
    {
        return rs.next();
    }

    public Long getAsLong(int index) throws SQLException
    {
        long value = rs.getLong(index);
        return rs.wasNull() ? null : value;
    }

    public Long getLong(int index) throws SQLException
    {
        return getAsLong(index);
    }

    public Object getValue(int index) throws SQLException
    {
        return rs.getObject(index);
    }
}
