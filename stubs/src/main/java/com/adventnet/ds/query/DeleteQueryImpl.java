/* Stand-in for the maker's query framework: DELETE FROM a table WHERE a criteria. */
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl
{
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public String toSQL(List<Object> params)
    {
        return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
    }
}
