/*
 * Stand-in for the maker's query framework: builds the parameterised SQL of a select query.
 * Each selected column comes back under the label "table.column", so rows can be split by table.
 */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private final String baseTable;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table)
    {
        this.baseTable = table.getTableName();
    }

    public void addSelectColumn(Column column)
    {
        columns.add(column);
    }

    public void addJoin(Join join)
    {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range)
    {
        this.range = range;
    }

    public List<String> getTableNames()
    {
        List<String> names = new ArrayList<>();
        names.add(baseTable);
        for (Join join : joins)
        {
            names.add(join.referencedTable);
        }
        return names;
    }

    /** The selected columns with every "*" replaced by the columns of its table. */
    public List<Column> getExpandedColumns()
    {
        List<Column> expanded = new ArrayList<>();
        for (Column column : columns.isEmpty() ? List.of(Column.getColumn(baseTable, "*")) : columns)
        {
            if ("*".equals(column.getColumnName()))
            {
                for (String name : RelationalAPI.getInstance().getColumnNames(column.getTableAlias()))
                {
                    expanded.add(Column.getColumn(column.getTableAlias(), name));
                }
            }
            else
            {
                expanded.add(column);
            }
        }
        return expanded;
    }

    public List<SortColumn> getSortColumns()
    {
        return sortColumns;
    }

    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> expanded = getExpandedColumns();
        for (int i = 0; i < expanded.size(); i++)
        {
            Column column = expanded.get(i);
            sql.append(i > 0 ? ", " : "").append(column).append(" AS \"").append(column).append('"');
        }
        sql.append(" FROM ").append(baseTable);
        for (Join join : joins)
        {
            sql.append(join.toSQL());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++)
        {
            SortColumn sort = sortColumns.get(i);
            sql.append(i > 0 ? ", " : " ORDER BY ").append(sort.column).append(sort.ascending ? " ASC" : " DESC");
        }
        if (range != null)
        {
            sql.append(" LIMIT ").append(range.numOfObjects).append(" OFFSET ").append(Math.max(range.startIndex - 1, 0));
        }
        return sql.toString();
    }
}
