/*
 * Narrows and orders a list view's query from the view's state parameters, through the alias map.
 * setCriteria and setSortColumn each change the given query in place and do not depend on each
 * other.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.util.HashMap;
import java.util.Map;

/**
 * Column filters and sorting of a list view. The aliases map a column name of the view to
 * {table, column, display name}; a state parameter of that name filters on the column, and the
 * SORTCOLUMN / SORTORDER (asc, desc) state parameters sort by it before any other sort.
 */
public class SearchSortController
{
	private static SearchSortController searchSortController = new SearchSortController();

	public static SearchSortController getInstance()
	{
		return searchSortController;
	}

	public void setCriteria(SelectQuery query, ViewContext viewCtx, HashMap aliases)
	{
		for (Object entry : aliases.entrySet())
		{
			// Each alias value must be a String array whose first two entries are the table and
			// the column.
			String[] alias = (String[]) ((Map.Entry) entry).getValue();
			Object value = viewCtx.getStateParameter((String) ((Map.Entry) entry).getKey());
			if (value != null)
			{
				Criteria crit = new Criteria(Column.getColumn(alias[0], alias[1]), value, QueryConstants.EQUAL);
				// Each filter is an equality ANDed onto the criteria the query already has, so
				// earlier conditions are kept.
				query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
			}
		}
	}

	public void setSortColumn(SelectQuery query, ViewContext viewCtx, HashMap aliases)
	{
		// A missing SORTCOLUMN, or one not among the aliases, finds no alias and leaves sorting
		// unchanged.
		String[] alias = (String[]) aliases.get(viewCtx.getStateParameter("SORTCOLUMN"));
		if (alias != null)
		{
			// Inserting at index 0 makes this the primary sort. Any SORTORDER other than desc,
			// including none, sorts ascending.
			query.getSortColumns().add(0, new SortColumn(Column.getColumn(alias[0], alias[1]), !"desc".equalsIgnoreCase((String) viewCtx.getStateParameter("SORTORDER"))));
		}
	}
}
