/*
 * Passes each query or DataObject straight to DataAccess and returns its result, with exceptions
 * propagated unchanged. The other utilities reach the database only through getInstance(), so this
 * is the one route that reads (get by query, or by table and criteria) and writes (add, update)
 * take.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Reads and writes through the persistence layer.
 */
public class DataAccessUtil
{
	/**
	 * Created at class load; the class keeps no state, so every caller shares this one instance.
	 */
	private static DataAccessUtil dataAccessUtil = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return dataAccessUtil;
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		return DataAccess.get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws Exception
	{
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		return DataAccess.update(dataObject);
	}
}
