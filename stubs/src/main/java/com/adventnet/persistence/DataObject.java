/*
 * Stand-in for the maker's persistence layer: rows grouped by table (names match in any case).
 * It records the rows added, updated and deleted, which DataAccess.add / update write in one
 * transaction. addRow gives a new row its generated primary key at once.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataObject
{
    final Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<Row> added = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();
    final List<Row> deleted = new ArrayList<>();

    List<Row> rows(String table)
    {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** Puts a row read from the database, without recording a change. */
    void load(Row row)
    {
        rows(row.getTableName()).add(row);
    }

    public void addRow(Row row) throws DataAccessException
    {
        try
        {
            List<String> pk = RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName());
            if (pk.size() == 1 && row.get(pk.get(0)) == null)
            {
                row.set(pk.get(0), RelationalAPI.getInstance().nextId());
            }
        }
        catch (Exception e)
        {
            throw new DataAccessException(e);
        }
        rows(row.getTableName()).add(row);
        added.add(row);
    }

    public void updateRow(Row row)
    {
        List<Row> list = rows(row.getTableName());
        if (!list.contains(row))
        {
            list.add(row);
        }
        if (!added.contains(row) && !updated.contains(row))
        {
            updated.add(row);
        }
    }

    public void deleteRow(Row row)
    {
        rows(row.getTableName()).remove(row);
        if (!added.remove(row))
        {
            updated.remove(row);
            deleted.add(row);
        }
    }

    public void deleteRows(String table, Criteria criteria)
    {
        for (Row row : new ArrayList<>(rows(table)))
        {
            if (criteria == null || criteria.matches(row))
            {
                deleteRow(row);
            }
        }
    }

    public boolean containsTable(String table)
    {
        return tables.containsKey(table) && !tables.get(table).isEmpty();
    }

    public boolean isEmpty()
    {
        for (List<Row> list : tables.values())
        {
            if (!list.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public int size(String table)
    {
        return containsTable(table) ? tables.get(table).size() : 0;
    }

    public List<String> getTableNames()
    {
        return new ArrayList<>(tables.keySet());
    }

    public Iterator<Row> getRows(String table)
    {
        return getRows(table, null);
    }

    public Iterator<Row> getRows(String table, Criteria criteria)
    {
        List<Row> matching = new ArrayList<>();
        for (Row row : containsTable(table) ? tables.get(table) : new ArrayList<Row>())
        {
            if (criteria == null || criteria.matches(row))
            {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getRow(String table)
    {
        return getRow(table, null);
    }

    public Row getRow(String table, Criteria criteria)
    {
        Iterator<Row> it = getRows(table, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getFirstRow(String table)
    {
        return getRow(table);
    }

    public Object getFirstValue(String table, String column)
    {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }

    public Object getValue(String table, String column, Criteria criteria)
    {
        Row row = getRow(table, criteria);
        return row == null ? null : row.get(column);
    }

    /** The rows of one table that match the criteria, as a new DataObject. */
    public DataObject getDataObject(String table, Criteria criteria)
    {
        DataObject dobj = new DataObject();
        for (Iterator<Row> it = getRows(table, criteria); it.hasNext();)
        {
            dobj.load(it.next());
        }
        return dobj;
    }

    /** Takes in the rows and pending changes of another DataObject. */
    public void merge(DataObject other)
    {
        for (Map.Entry<String, List<Row>> entry : other.tables.entrySet())
        {
            for (Row row : entry.getValue())
            {
                if (!rows(entry.getKey()).contains(row))
                {
                    rows(entry.getKey()).add(row);
                }
            }
        }
        added.addAll(other.added);
        updated.addAll(other.updated);
        deleted.addAll(other.deleted);
    }

    public String toString()
    {
        return new LinkedHashMap<>(tables).toString();
    }
}
