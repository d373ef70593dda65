/*
 * Gathers access points for request-handling code: table reads and writes delegated to
 * DataAccessUtil, deletes by criteria through DeleteUtil, the ApplicationResources bundle in a
 * request's locale, the task engine's Scheduler, and the class name of a task template from
 * TaskEngine_Task. Each call builds or fetches its object anew; the class keeps no state beyond
 * its shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.TransactionManager;
import com.adventnet.taskengine.Scheduler;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Database access, the transaction of this thread, the resource bundle of a request and the task
 * engine.
 */
public class ResourcesUtil
{
	private static ResourcesUtil resourcesUtil = new ResourcesUtil();

	public static ResourcesUtil getInstance()
	{
		return resourcesUtil;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		// ResourceBundle falls back toward the base bundle when no bundle exists for the request's
		// locale, and throws MissingResourceException when it finds none at all.
		return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}

	public Scheduler getTaskEngine()
	{
		return Scheduler.getInstance();
	}

	/** The class that runs the task template, from TaskEngine_Task. */
	public String getTaskClassName(String taskName) throws Exception
	{
		// Matched by equality, so only the exact task name finds the template; with several
		// matches the first row's CLASS_NAME is taken.
		DataObject taskDO = get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
		return (String) taskDO.getFirstValue("TaskEngine_Task", "CLASS_NAME");
	}

	/** Deletes the rows of the criteria's table that match it. */
	public void delete(Criteria criteria) throws Exception
	{
		// The table to delete from is the alias of the criteria's column, so the criteria must
		// name a column of the intended table.
		DeleteQueryImpl query = new DeleteQueryImpl(criteria.getColumn().getTableAlias());
		query.setCriteria(criteria);
		DeleteUtil.executeDelete(query);
	}

	public TransactionManager getUserTransaction()
	{
		// Every call returns a new TransactionManager, not a shared one.
		return new TransactionManager();
	}
}
