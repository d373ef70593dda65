/*
 * Stand-in for the maker's database layer: JDBC connections to PostgreSQL from the db.properties
 * settings (each key overridable by a system property), one connection per thread, the column and
 * primary-key metadata of tables, and the SQL of a select query.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final ThreadLocal<Connection> connection = new ThreadLocal<>();
    private final Map<String, List<String>> columnNames = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pkColumns = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance()
    {
        return INSTANCE;
    }

    public static String getSetting(String key)
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream("db.properties"))
            {
                Properties props = new Properties();
                props.load(in);
                value = props.getProperty(key);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("db.properties cannot be read", e);
            }
        }
        return value;
    }

    /** The connection of this thread, opened on first use and reopened when closed. */
    public Connection getConnection() throws SQLException
    {
        Connection con = connection.get();
        if (con == null || con.isClosed())
        {
            con = DriverManager.getConnection(getSetting("db.url"), getSetting("db.user"), getSetting("db.password"));
            connection.set(con);
        }
        return con;
    }

    /** Drops the cached metadata and closes this thread's connection (after a schema change). */
    public void reset() throws SQLException
    {
        columnNames.clear();
        pkColumns.clear();
        Connection con = connection.get();
        if (con != null)
        {
            con.close();
        }
        connection.remove();
    }

    public List<String> getColumnNames(String table)
    {
        return columnNames.computeIfAbsent(table.toLowerCase(), t -> readMeta(t, false));
    }

    public List<String> getPrimaryKeyColumns(String table)
    {
        return pkColumns.computeIfAbsent(table.toLowerCase(), t -> readMeta(t, true));
    }

    private List<String> readMeta(String table, boolean primaryKey)
    {
        List<String> names = new ArrayList<>();
        try
        {
            DatabaseMetaData meta = getConnection().getMetaData();
            try (ResultSet rs = primaryKey ? meta.getPrimaryKeys(null, null, table) : meta.getColumns(null, null, table, null))
            {
                while (rs.next())
                {
                    names.add(rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
        if (names.isEmpty() && !primaryKey)
        {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        return names;
    }

    /** The next generated key, from the sequence all tables share. */
    public long nextId() throws SQLException
    {
        try (ResultSet rs = getConnection().createStatement().executeQuery("SELECT nextval('sd_id_seq')"))
        {
            rs.next();
            return rs.getLong(1);
        }
    }

    public String getSelectSQL(SelectQuery query)
    {
        return ((SelectQueryImpl) query).toSQL(new ArrayList<>());
    }

    public SelectQuery getModifiedQuery(SelectQuery query)
    {
        return query;
    }
}
