/* Stand-in for the maker's persistence layer: runs a delete query. */
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQueryImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeleteUtil
{
    public static int executeDelete(DeleteQueryImpl query) throws DataAccessException
    {
        List<Object> params = new ArrayList<>();
        try
        {
            return DataAccess.executeUpdate(query.toSQL(params), params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e);
        }
    }
}
