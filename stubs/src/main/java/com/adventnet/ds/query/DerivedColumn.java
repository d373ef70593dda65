/* Stand-in for the maker's query framework: a sub-query used as the value of an IN / NOT IN criteria. */
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
    final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery)
    {
        super(null, columnName);
        this.subQuery = subQuery;
    }
}
