/*
 * Stand-in for the maker's list-view framework: the retriever of a view gives the SelectQuery the
 * host runs, then may add criteria and sort columns, and names the view's title.
 */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

public abstract class TableRetrieverAction
{
    public abstract SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception;

    public void setCriteria(SelectQuery query, ViewContext viewCtx)
    {
    }

    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
    {
    }

    public String getTitle(ViewContext viewCtx)
    {
        return viewCtx.getUniqueId();
    }
}
