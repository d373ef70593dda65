/*
 * Stand-in for the maker's transaction manager: the transaction of this thread's connection, open
 * while auto-commit is off. DataAccess writes join an open transaction and leave its commit to the
 * one who began it.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class TransactionManager
{
    /** The open transaction (this thread's connection), or null when there is none. */
    public Object getTransaction() throws SQLException
    {
        Connection con = RelationalAPI.getInstance().getConnection();
        return con.getAutoCommit() ? null : con;
    }

    public void begin() throws SQLException
    {
        RelationalAPI.getInstance().getConnection().setAutoCommit(false);
    }

    public void commit() throws SQLException
    {
        Connection con = RelationalAPI.getInstance().getConnection();
        con.commit();
        con.setAutoCommit(true);
    }

    public void rollback() throws SQLException
    {
        Connection con = RelationalAPI.getInstance().getConnection();
        con.rollback();
        con.setAutoCommit(true);
    }
}
