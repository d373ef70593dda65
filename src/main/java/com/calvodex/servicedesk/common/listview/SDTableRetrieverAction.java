/*
 * Builds a list view's query from properties of its view model, then adds the view's filters and
 * an optional exclusion. fetchAndCacheSelectQuery sets the base table, the joins and the selected
 * columns. setCriteria then ANDs the filters, and a NOT IN subquery for the exclusion, onto
 * whatever criteria the query already holds. Every table and column reference in these properties
 * is written as Table.COLUMN and parsed by column.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.view.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Retriever of the product's list views: the query of the view's configuration. "table" is the
 * base table, "joins" inner-joins (Table.COLUMN=Table.COLUMN), the columns are selected, "filters"
 * (Table.COLUMN=state parameter[:default]) must equal the view's state, and "exclude"
 * (Table.COLUMN:Table.COLUMN) drops the rows whose first column is among the second column's values
 * (the filters on the second column's table narrow those values).
 */
public class SDTableRetrieverAction extends TableRetrieverAction
{
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		ViewModel model = viewCtx.getModel();
		SelectQuery query = new SelectQueryImpl(Table.getTable(model.getProperty("table")));
		for (String join : list(model.getProperty("joins")))
		{
			// A join "A.X=B.Y" inner-joins table A to table B on X = Y. The table names are taken
			// from the parsed columns.
			Column base = column(join.split("=")[0]);
			Column referenced = column(join.split("=")[1]);
			query.addJoin(new Join(base.getTableAlias(), referenced.getTableAlias(), new String[]{base.getColumnName()}, new String[]{referenced.getColumnName()}, Join.INNER_JOIN));
		}
		// Every column of the view model is selected, in the order its values come out.
		for (Column column : model.getColumns().values())
		{
			query.addSelectColumn(column);
		}
		return query;
	}

	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		ViewModel model = viewCtx.getModel();
		// exclude holds two columns separated by a colon. Its second column decides both where
		// filters go and which values the subquery selects.
		String[] exclude = model.getProperty("exclude") == null ? null : model.getProperty("exclude").split(":");
		Criteria outer = query.getCriteria();
		Criteria inner = null;
		for (String filter : list(model.getProperty("filters")))
		{
			Column column = column(filter.split("=")[0]);
			String[] state = filter.split("=")[1].split(":");
			Object value = viewCtx.getStateParameter(state[0]);
			// A filter "T.C=p:d" compares T.C with state parameter p, or with the text d when p is
			// absent. Without a default, an absent p is compared with null.
			Criteria crit = new Criteria(column, value == null && state.length > 1 ? state[1] : value, QueryConstants.EQUAL);
			// Filters on the table of the excluded values go into the subquery instead of the
			// outer query.
			if (exclude != null && column.getTableAlias().equals(column(exclude[1]).getTableAlias()))
			{
				inner = inner == null ? crit : inner.and(crit);
			}
			else
			{
				outer = outer == null ? crit : outer.and(crit);
			}
		}
		if (exclude != null)
		{
			// The subquery selects the second column from its own table, narrowed by the collected
			// filters, or unfiltered when none of them applied.
			SelectQuery values = new SelectQueryImpl(Table.getTable(column(exclude[1]).getTableAlias()));
			values.addSelectColumn(column(exclude[1]));
			values.setCriteria(inner);
			// Example: exclude "A.ID:B.AID" keeps only the rows whose A.ID is not among the
			// selected B.AID values.
			Criteria crit = new Criteria(column(exclude[0]), new DerivedColumn(column(exclude[1]).getColumnName(), values), QueryConstants.NOT_IN);
			outer = outer == null ? crit : outer.and(crit);
		}
		// The combined criteria replace the query's criteria. They keep any earlier criteria,
		// because outer started from them.
		query.setCriteria(outer);
	}

	private static String[] list(String value)
	{
		// Entries are separated by commas with any surrounding spaces. An absent property gives no
		// entries.
		return value == null ? new String[0] : value.split("\\s*,\\s*");
	}

	private static Column column(String tableAndColumn)
	{
		// Text without a dot throws an ArrayIndexOutOfBoundsException at parts[1].
		String[] parts = tableAndColumn.trim().split("\\.");
		return Column.getColumn(parts[0], parts[1]);
	}
}
