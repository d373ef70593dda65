/*
 * Runs raw SQL on a connection from RelationalAPI. execQuery wraps the result set in a DataSet for
 * the caller's transformer, and execUpdate returns the count of changed rows.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs raw SQL: a query whose result a transformer reads, or an update.
 */
public class SDQueryExecutor
{
	public interface SDDataSetTransformer<T>
	{
		T transform(DataSet ds) throws SQLException;
	}

	public static <T> T execQuery(String query, SDDataSetTransformer<T> transformer) throws SQLException
	{
		try (Statement st = RelationalAPI.getInstance().getConnection().createStatement(); ResultSet rs = st.executeQuery(query))
		{
			// The result set and statement close when this returns, so the transformer must read
			// all it needs inside transform and must not keep the DataSet.
			return transformer.transform(new DataSet(rs));
		}
	}

	public static int execUpdate(String query) throws SQLException
	{
		try (Statement st = RelationalAPI.getInstance().getConnection().createStatement())
		{
			return st.executeUpdate(query);
		}
	}
}
