/*
 * Runs the help desk's start-up steps once when the web application starts, and does nothing when
 * it stops.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Start of the help desk: fills an empty database from the schema and seed, turns the stage and
 * status names of the default workflows into ids, adds the start-up Zia training schedules, then
 * starts the task engine on the schedules in the database.
 */
public class StartupListener implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			// Order matters: the database and schema must exist before the later steps use it, and
			// the training schedules must be added before the task engine starts on the schedules
			// in the database.
			ConnectionUtil.initDatabase();
			WorkflowUtil.updateDynamicDataForDefWorkflow();
			AIConfigUtil.addDefaultAITraining();
			AIConfigUtil.addApprovalPredictionTraining();
			Scheduler.getInstance().start(Long.parseLong(RelationalAPI.getSetting("taskengine.poll.seconds")));
		}
		catch (Exception e)
		{
			// Any failure is rethrown unchecked, so the container sees the context fail to start
			// instead of a half-started desk.
			throw new IllegalStateException("The help desk could not start", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
