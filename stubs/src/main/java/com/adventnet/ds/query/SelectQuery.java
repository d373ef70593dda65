/* Stand-in for the maker's query framework: a SELECT over a base table and its joins. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    List<String> getTableNames();

    /** The sort columns in order; the list can be changed. */
    List<SortColumn> getSortColumns();
}
