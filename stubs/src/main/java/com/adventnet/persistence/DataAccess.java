/*
 * Stand-in for the maker's persistence layer: runs select queries as parameterised SQL and writes
 * the recorded changes of a DataObject in one transaction (rows matched by their primary key).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess
{
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        List<Object> params = new ArrayList<>();
        String sql = sq.toSQL(params);
        List<Column> columns = sq.getExpandedColumns();
        Map<String, List<Column>> byTable = new LinkedHashMap<>();
        for (Column column : columns)
        {
            byTable.computeIfAbsent(column.getTableAlias(), t -> new ArrayList<>()).add(column);
        }
        DataObject dobj = new DataObject();
        Set<String> seen = new HashSet<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                for (Map.Entry<String, List<Column>> entry : byTable.entrySet())
                {
                    Row row = new Row(entry.getKey());
                    boolean allNull = true;
                    for (Column column : entry.getValue())
                    {
                        Object value = rs.getObject(column.toString());
                        row.set(column.getColumnName(), value);
                        allNull &= value == null;
                    }
                    String key = entry.getKey().toLowerCase() + identity(row);
                    if (!allNull && seen.add(key))
                    {
                        dobj.load(row);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e);
        }
        return dobj;
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The primary-key values of the row, or all its values when the key was not selected. */
    private static String identity(Row row)
    {
        List<Object> key = new ArrayList<>();
        for (String pk : RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName()))
        {
            if (!row.values.containsKey(pk))
            {
                return row.values.toString();
            }
            key.add(row.get(pk));
        }
        return key.isEmpty() ? row.values.toString() : key.toString();
    }

    static PreparedStatement prepare(String sql, List<Object> params) throws SQLException
    {
        PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
        {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public static DataObject add(DataObject dobj) throws DataAccessException
    {
        return update(dobj);
    }

    public static DataObject update(DataObject dobj) throws DataAccessException
    {
        try
        {
            Connection con = RelationalAPI.getInstance().getConnection();
            boolean outer = con.getAutoCommit();
            con.setAutoCommit(false);
            try
            {
                for (Row row : dobj.deleted)
                {
                    write("DELETE FROM " + row.getTableName() + " WHERE ", row, new ArrayList<>());
                }
                for (Row row : dobj.added)
                {
                    List<Object> params = new ArrayList<>(row.values.values());
                    String marks = String.join(", ", java.util.Collections.nCopies(params.size(), "?"));
                    executeUpdate("INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.values.keySet()) + ") VALUES (" + marks + ")", params);
                }
                for (Row row : dobj.updated)
                {
                    List<Object> params = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("UPDATE " + row.getTableName() + " SET ");
                    for (Map.Entry<String, Object> entry : row.values.entrySet())
                    {
                        sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
                        params.add(entry.getValue());
                    }
                    write(sql.append(" WHERE ").toString(), row, params);
                }
                if (outer)
                {
                    con.commit();
                }
            }
            catch (SQLException e)
            {
                if (outer)
                {
                    con.rollback();
                }
                throw e;
            }
            finally
            {
                con.setAutoCommit(outer);
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e);
        }
        dobj.added.clear();
        dobj.updated.clear();
        dobj.deleted.clear();
        return dobj;
    }

    private static void write(String sql, Row row, List<Object> params) throws SQLException
    {
        List<String> pk = RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName());
        List<String> keys = pk.isEmpty() ? new ArrayList<>(row.values.keySet()) : pk;
        StringBuilder where = new StringBuilder(sql);
        for (int i = 0; i < keys.size(); i++)
        {
            where.append(i > 0 ? " AND " : "").append(keys.get(i)).append(" = ?");
            params.add(row.get(keys.get(i)));
        }
        executeUpdate(where.toString(), params);
    }

    static int executeUpdate(String sql, List<Object> params) throws SQLException
    {
        try (PreparedStatement ps = prepare(sql, params))
        {
            return ps.executeUpdate();
        }
    }
}
