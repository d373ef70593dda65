/* Stand-in for the maker's query framework: a join of two tables on column pairs. */
package com.adventnet.ds.query;

public class Join
{
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String baseTable;
    final String referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    String toSQL()
    {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++)
        {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
               .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
