/*
 * Handles requests to the AI module settings page, choosing the work by the case-insensitive
 * "command" parameter: toggling a module's training flags, storing the preferred schedule time, or
 * triggering accuracy scheduling. Each recognised command writes a fixed success text to the
 * response. Every request, with or without a command, then loads the action list into the
 * "actionlist" attribute and returns a forward to the path mapped as "ziaconfiguration". Switching
 * training on hands the module id through updateTraining to AIConfigUtil.addInitialTraining.
 */
package com.calvodex.servicedesk.sdpai.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZiaSettingsAction {

	private static Logger logger = Logger.getLogger(ZiaSettingsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String forward = "ziaconfiguration";

		String command = request.getParameter("command");
		request.setAttribute("TAB_SELECT", "sdp.header.admin");
		logger.log(Level.INFO, "command::" + command);

		// The module row must match both the action name and the module name from the request;
		// when none matches, nothing is stored but success is still written.
		if (command != null && command.equalsIgnoreCase("updatetraining")) {
			Long userId = HdServiceDeskUtil.getInstance().getUserId();
			String actionname = request.getParameter("actionname");
			String module = request.getParameter("module");
			Long moduleId = null;
			Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionname, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL));
			DataObject moduleDO = AIUtil.getZIAModuleDO();
			Row modRow = moduleDO.getRow("AI_Module", crit);
			if (modRow != null) {
				moduleId = (Long) modRow.get("MODULEID");
				Boolean isEnabled = (Boolean) modRow.get("TRAINING_ENABLED");
				// If training is already on, only ACTION_ENABLED is cleared and the user recorded.
				// Otherwise training is switched on, the user recorded, and an initial training
				// job is added or updated for the module.
				if (isEnabled) {
					modRow.set("ACTION_ENABLED", false);
					modRow.set("INITIATEDBY", userId);
					// The row change is applied to the data object first and then persisted
					// through ResourcesUtil, so both steps are needed for the change to stick.
					moduleDO.updateRow(modRow);
					ResourcesUtil.getInstance().update(moduleDO);
				} else {
					modRow.set("TRAINING_ENABLED", true);
					modRow.set("INITIATEDBY", userId);
					moduleDO.updateRow(modRow);
					ResourcesUtil.getInstance().update(moduleDO);
					// add training
					updateTraining(moduleId);
				}
			}
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.print("{status:'success'}");
			out.close();
		}
		if (command != null && command.equalsIgnoreCase("updatescheduletime")) {
			String hours = request.getParameter("hours");
			String minutes = request.getParameter("minutes");
			// The parameters are joined as given, so hours "9" and minutes "30" store "9:30". A
			// missing parameter becomes the text "null".
			String propValue = hours + ":" + minutes;
			// Only the AI_Properties row named preferred_schedule_time is read and rewritten.
			Criteria aiCri = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), "preferred_schedule_time", QueryConstants.EQUAL);
			DataObject propDO = ResourcesUtil.getInstance().get("AI_Properties", aiCri);
			Row propRow = propDO.getRow("AI_Properties");
			if (propRow != null) {
				propRow.set("PROPVALUE", propValue);
			}
			propDO.updateRow(propRow);
			ResourcesUtil.getInstance().update(propDO);
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.print("{status:'success'}");
			out.close();
		}
		if (command != null && command.equalsIgnoreCase("updateaccuracy")) {
			logger.log(Level.INFO, "inside update accuracy");
			TrainingScheduler.handleAccuracyScheduling();
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.print("{status:'success'}");
			out.close();
		}
		// Runs after any command branch, so a response already written by a command is still
		// followed by building this forward.
		JSONObject resultObj = AIUtil.getZIAActionList();
		request.setAttribute("actionlist", resultObj);
		ActionForward af = mapping.findForward(forward);
		String path = af.getPath();
		return new ActionForward(path);
	}

	/**
	 * Creates a one-time training job for the module, or updates its existing one, scheduled for
	 * the current minute.
	 */
	public void updateTraining(Long moduleId) throws Exception {
		AIConfigUtil.addInitialTraining(moduleId);
	}
}
