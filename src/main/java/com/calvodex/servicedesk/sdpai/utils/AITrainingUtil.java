/*
 * Runs training for AI jobs, either from a scheduled task or by a direct call. The TaskContext
 * overload reads the job and user ids from AI_Task_Input and the schedule name from Schedule. The
 * core handleTrainingJob fetches the job through the API, loads the module's portal details onto
 * the thread, and picks user-initiated training when the schedule name starts with
 * "AIUserTrainingSchedule", default module training otherwise. Both paths fill a TrainingParameter
 * for ZiaOperationHandler.trainData, sometimes only after AIUtil.getTrainingDataset reports
 * "success". Errors are logged rather than rethrown, and the helpdesk thread state is removed
 * after every job.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*
 *  -- Util Methods for Training Models --
 */
public class AITrainingUtil {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static AITrainingUtil aiUtil = null;

	private static Logger logger = Logger.getLogger(AITrainingUtil.class.getName());

	/**
	 * Returns the instance of AITrainingUtil class
	 * 
	 **/
	public static AITrainingUtil getInstance() throws Exception {
		final String methodName = "getInstance()";
		logger.entering(AITrainingUtil.class.getSimpleName(), methodName);

		if(aiUtil == null) {
			aiUtil = new AITrainingUtil();
		}

		logger.exiting(AITrainingUtil.class.getSimpleName(), methodName);
		return aiUtil;
	}

	/**
	 * The returned map always holds the keys JOB_ID, USER_ID and SCHEDULE_NAME. A value stays null
	 * when its table or row is absent or a lookup throws, because errors are only printed. A
	 * context without a schedule id therefore gives a null SCHEDULE_NAME, which sends the job down
	 * the default training path.
	 */
	private static HashMap getTaskDetails(TaskContext context) {
		HashMap taskMap = new HashMap(3);
		Long jobId = null;
		Long userId = null;
		String scheduleName = null;
		try {
			DataObject taskDO = context.getTaskInputDO();
			if(taskDO.containsTable("Task_Input")) {
				// The task's INSTANCE_ID is the key to its extra inputs in AI_Task_Input.
				Long taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
				// get additional inputs
				DataObject jobDO = DataAccessUtil.getInstance().get("AI_Task_Input", new Criteria(Column.getColumn("AI_Task_Input", "INSTANCE_ID"), taskID, QueryConstants.EQUAL));

				if(jobDO.containsTable("AI_Task_Input")) {
					jobId = (Long) jobDO.getFirstValue("AI_Task_Input", "JOBID");
					userId = (Long) jobDO.getFirstValue("AI_Task_Input", "USERID");
				}
			}
			if(context.getScheduleID() != null) {
				DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), context.getScheduleID(), QueryConstants.EQUAL));

				if(scheduleDO.containsTable("Schedule")) {
					scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		taskMap.put("JOB_ID", jobId);
		taskMap.put("USER_ID", userId);
		taskMap.put("SCHEDULE_NAME", scheduleName);
		logger.log(Level.INFO, "Task Map : " + taskMap);
		return taskMap;
	}

	/*
	 *  -- Core method running either user initiated or default module training for a job --
	 */
	public static void handleTrainingJob(Long jobId, Long userId, String scheduleName, String operation) {

		logger.log(Level.FINE, "handletrainingjob::operation::{0}", operation);
		try {
			// A GET that returns no job is turned into an exception, so it ends up logged like any
			// other failure.
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
			TrainingJob job = (TrainingJob) apiRequest.er.getData();
			logger.log(Level.FINE, "job details::" + job);
			if(job == null) {
				throw new Exception("Invalid job Id : " + jobId);
			}
			logger.log(Level.FINE, "module::" + job.getModule());
			AIModule aimodule = AIModuleDAO.getInstance().getModule(job.getModule());
			// Helpdesk details for the module's portal are loaded so the DAO and training calls
			// run in that portal. The finally block removes them again.
			MDHThreadLocal.loadHelpdeskDetails(aimodule.getPortalId());

			// A prefix match routes any schedule whose name starts with this text to the user
			// path. A null name goes to the default path.
			if(scheduleName != null && scheduleName.startsWith("AIUserTrainingSchedule")) {
				doUserInitiatedTraining(job, aimodule, operation, userId);
			}
			else {
				doDefaultModuleTraining(job, aimodule, operation);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		finally {
			MDHThreadLocal.removeHelpdesk();
		}
	}

	/**
	 * Without a user or a schedule name, this overload always runs default module training.
	 */
	public static void handleTrainingJob(Long jobId, String operation) {
		handleTrainingJob(jobId, null, null, operation);
	}

	public static void handleTrainingJob(TaskContext context, String operation) {
		HashMap taskMap = getTaskDetails(context);
		Long jobId = (Long) taskMap.get("JOB_ID");
		Long userId = (Long) taskMap.get("USER_ID");
		String scheduleName = (String) taskMap.get("SCHEDULE_NAME");
		handleTrainingJob(jobId, userId, scheduleName, operation);
	}

	public static void doDefaultModuleTraining(TrainingJob job, AIModule aimodule, String operation) throws Exception {

		logger.log(Level.INFO, "addDefaultModuleTraining started");
		// construct the training-objects

		TrainingParameter trParams = new TrainingParameter();
		trParams.setJob(job);
		trParams.setAimodule(aimodule);
		trParams.setOperation(operation);
		trParams.setActionName(aimodule.getAction());
		// ThreadLocal - there is no user
		trParams.setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
		logger.log(Level.FINE, "trparams::" + trParams);
		try {

			// The operation is compared case-insensitively. Anything other than create or update
			// does nothing.
			if(operation.equalsIgnoreCase("create")) {
				// if model already there, do not bulk train
				ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel(aimodule.getId());
				logger.log(Level.INFO, "custommodel::" + customModel);

				// Approvalprediction takes this branch even when a model exists.
				// Approvalprediction and reopenprediction get initial training with null datasets.
				// Other actions, for example categoryprediction without a model, fetch a dataset
				// first and train only when its status is "success".
				if(customModel == null || aimodule.getAction().equalsIgnoreCase("approvalprediction")) {
					// No custom model present for the portal, or approval prediction
					if(aimodule.getAction().equalsIgnoreCase("reopenprediction") || aimodule.getAction().equalsIgnoreCase("approvalprediction")) {
						// create default initial training
						trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(true);
						ZiaOperationHandler.getInstance().trainData(trParams);

					}
					else {
						trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(),aimodule.getAction()));
						JSONObject result = AIUtil.getTrainingDataset(trParams, true);
						if(result.getString("status").equals("success")){
							ZiaOperationHandler.getInstance().trainData(trParams);
						}else{
							logger.log(Level.SEVERE, "Insufficent data to train for " + aimodule.getAction());
						}
						
					}
				}
				else {
					// retrain only when the model file is missing from the ZIA output directory
					String modelString = customModel.getModelId();
					// The model file is looked for at the root directory, then ZIA, output, and
					// the model id.
					String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output" + File.separator + modelString;
					logger.log(Level.FINE, "custom modelpath::" + modelPath);
					File mfile = new File(modelPath);
					logger.log(Level.FINE, "custom modelpath::{0}::file exists::{1}", new Object[] { modelPath, mfile.exists() });

					// When the model file exists, no training is done.
					if(mfile.exists()){
						// do nothing
					}
					else{
						if(aimodule.getAction().equalsIgnoreCase("reopenprediction") || aimodule.getAction().equalsIgnoreCase("approvalprediction")) {
							// set positive and negative dataset as null to use the existing training data
							trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(false);
							// The operation is switched to update and the job's rows are set to
							// the default training record count, so retraining reuses the existing
							// training data.
							trParams.setOperation("update");
							// row count of the default training data
							Long recordCount = AIUtil.getTrainingRecordCount(aimodule.getAction(), "default");
							job.setRows(recordCount);
							ZiaOperationHandler.getInstance().trainData(trParams);
						}
						else{
							// bulk training
							trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(),aimodule.getAction()));
							JSONObject result = AIUtil.getTrainingDataset(trParams, true);
							if(result.getString("status").equals("success")){
								ZiaOperationHandler.getInstance().trainData(trParams);
							}else{
								logger.log(Level.SEVERE, "Insufficent data to train for " + aimodule.getAction());
							}
						}
					}
				}
			}
			else if(operation.equalsIgnoreCase("update")) {

				// Update clears both datasets and trains directly, with no dataset check.
				trParams.setPositiveJSON(null).setNegativeJSON(null);
				ZiaOperationHandler.getInstance().trainData(trParams);

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		logger.exiting("addDefaultModuleTraining", "completed");
	}


	/**
	 * Only the exact, case-sensitive operation "create" does anything here, and only for
	 * categoryprediction and templateprediction.
	 */
	public static void doUserInitiatedTraining(TrainingJob job, AIModule aimodule, String operation, Long userId) {
		logger.log(Level.INFO, "user Initiated Training started");

		try {
			// create - when there are no models already available
			// update - when there are existing models alreay available
			if(operation.equals("create")) {

				TrainingParameter trParams = new TrainingParameter();
				trParams.setJob(job);
				trParams.setAimodule(aimodule);
				trParams.setOperation(operation);
				trParams.setActionName(aimodule.getAction());
				// fall back to the system user when no user id is given
				userId = (userId == null) ? HdServiceDeskUtil.getInstance().getSystemUser() : userId;
				trParams.setUserID(userId);

				// get training-dataset
				if(aimodule.getAction().equalsIgnoreCase("categoryprediction") || aimodule.getAction().equalsIgnoreCase("templateprediction")) {
					trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
					JSONObject result = AIUtil.getTrainingDataset(trParams, true);
					if(result.getString("status").equals("success")){
						ZiaOperationHandler.getInstance().trainData(trParams);
						// A model id on the parameters after trainData counts as success and sets
						// the status "training". Without one the status is "failure".
						if(trParams.getModelID() != null){
							AIUtil.updateStatusInTechSpace("training",aimodule.getAction());
						}
						else{
							AIUtil.updateStatusInTechSpace("failure",aimodule.getAction());
						}
					}else{
						logger.log(Level.SEVERE, "Insufficent data to train for " + aimodule.getAction());
					}
				}
				
				
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while training a model for "+ aimodule.getAction() +" action");
			e.printStackTrace();
		}
	}

}
