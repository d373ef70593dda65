/*
 * Creates AI training jobs and their schedules. The startup methods walk enabled AI_Module rows
 * and switch the thread's helpdesk id to each row's portal, restoring it in finally. They skip
 * retired or license-expired portals and pass each module's training job id to
 * addTrainingSchedule, which hands a "Once" scheduler for the current date and minute to
 * TrainingScheduler.handleCalendarScheduling. addTrainingJob routes a scheduler JSON to periodic
 * or calendar scheduling by its "type". addInitialTraining builds a job bean with a one-time
 * scheduler and updates or adds it through the API helper as the system user.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {
  /**
   * Shared instance, created on the first getInstance call and returned on every later call.
   */
  private static AIConfigUtil confUtil = null;
 
  private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());
  
  /** Returns the instance of AIConfigUtil class
   *
   **/
  public static AIConfigUtil getInstance() throws Exception {
    final String methodName = "getInstance()";
    logger.entering(AIConfigUtil.class.getSimpleName(), methodName);
    
    if(confUtil == null) {
      confUtil = new AIConfigUtil();
    }
    logger.exiting(AIConfigUtil.class.getSimpleName(), methodName);
    return confUtil;
  }
  
  public static void addTrainingJob(Long jobID,JSONObject jsonObject) {
    try {
      logger.log(Level.INFO, "scheduler json::"+jsonObject);
      // Only the exact value "Periodic" selects periodic scheduling. Any other type, such as
      // "Once", is scheduled by calendar under "AITrainingSchedule". Errors, including a missing
      // "type" key, are logged and not rethrown.
      Object type =  jsonObject.get("type");
      if(type.equals("Periodic")) {
        TrainingScheduler.handlePeriodicScheduling(jobID,jsonObject);
      }
      else {
        TrainingScheduler.handleCalendarScheduling(jobID,jsonObject,"AITrainingSchedule");
      }
    }
    catch(Exception ex) {
      logger.log(Level.SEVERE,ex.getMessage());
    }
  }
  /**
   * adds default module training schedule for every module except approval prediction
   *
   **/
  public static void addDefaultAITraining() throws Exception {
    Long moduleId = null;
    String action = "";
    // The filter covers enabled actions except approvalprediction, which
    // addApprovalPredictionTraining handles separately.
    Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL);
    criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", QueryConstants.NOT_EQUAL));
    DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", criteria);
    logger.log(Level.FINE, "inside add defaultaitraining::"+moduleDO);
    if (!moduleDO.isEmpty()) {
      // The caller's helpdesk id is saved because the loop changes it for each row. The finally
      // block puts it back even if a row throws.
      Long helpdeskid = MDHThreadLocal.getHelpdesk();
      try {
        Iterator itr = moduleDO.getRows("AI_Module");

        while (itr.hasNext()) {
          Row moduleRow = (Row)itr.next();
          moduleId = (Long)moduleRow.get("MODULEID");
          action = (String)moduleRow.get("ACTIONNAME");
          Long portalID = (Long)moduleRow.get("HELPDESKID");
          // The row's portal is set before the license check and the model lookup so that both run
          // in that portal's context.
          MDHThreadLocal.setHelpdeskId(portalID);
          logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}", new Object[] { portalID, moduleId });
          if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)){
            logger.log(Level.INFO, "Training started for the active portals::{0}", new Object[] { portalID });
            Long jobId = null;
            logger.log(Level.INFO, "action::" + action);
            //  Add training if the model is not present for the action
            if (!AIUtil.modelAvailable(action, moduleId)) {
              jobId = AIUtil.getTrainingJobID(moduleId);
              if (jobId != null) {
                addTrainingSchedule(jobId, "AITrainingSchedule");
              }
            } else {
              logger.log(Level.INFO, "Model already available");
            }
          } else{
            logger.log(Level.INFO, "Default training is not done for the retired/expired portal::{0}", new Object[] { portalID });
          }
        }
      } finally {
        MDHThreadLocal.setHelpdeskId(helpdeskid);
      }
    }
  }
  /**
   * Adds approval prediction model training schedule
   *
   **/
  public static void addApprovalPredictionTraining() throws Exception {
    // Unlike the default path there is no model check. Every enabled approvalprediction module on
    // an active portal that has a job id gets a run.
    Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL);
    criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", QueryConstants.EQUAL));
    DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", criteria);
    logger.log(Level.FINE, "inside add ApprovalPredictionTraining::"+moduleDO);
    if (!moduleDO.isEmpty()) {
      Long helpdeskid = MDHThreadLocal.getHelpdesk();
      try {
        Iterator itr = moduleDO.getRows("AI_Module");
        while (itr.hasNext()) {
          Row moduleRow = (Row)itr.next();
          Long moduleId = (Long)moduleRow.get("MODULEID");
          Long portalID = (Long)moduleRow.get("HELPDESKID");
          MDHThreadLocal.setHelpdeskId(portalID);
          if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)){
            logger.log(Level.INFO, "Approval Prediction training started for the active portal::" + portalID);
            Long jobId = AIUtil.getTrainingJobID(moduleId);
            // Add training-schedule for the module
            if (jobId != null) {
              addTrainingSchedule(jobId, "AITrainingSchedule");
              logger.log(Level.INFO, "Approval Prediction training is scheduled during startup");
            }
          } else{
            logger.log(Level.INFO, "Approval Prediction training is not done for the retired/expired portal::" + portalID);
          }
        }
      } finally {
        MDHThreadLocal.setHelpdeskId(helpdeskid);
      }
    }
  }

  /**
   * Adds a one-time training schedule for the current time
   *
   **/
  public static void addTrainingSchedule(Long jobId, String scheduleName) throws Exception {
    // The date is formatted as dd-MM-yyyy and the hour and minutes come from the current time. A
    // call at 14:05 gives hour 14 and minutes 5, so the job runs once at that minute.
    JSONObject scheduler = new JSONObject();
    SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
    Calendar calInsta = Calendar.getInstance();
    Date date = calInsta.getTime();
    scheduler.put("type", "Once");
    scheduler.put("date", dateFormater.format(date));
    // getHours and getMinutes read the Date in the JVM default time zone, the same zone
    // Calendar.getInstance uses.
    scheduler.put("hour", date.getHours());
    scheduler.put("minutes", date.getMinutes());
    TrainingScheduler.handleCalendarScheduling(jobId, scheduler, scheduleName);
  }
  /**
   * Add initial training for selected module 
   *
   **/
  public static void addInitialTraining(Long moduleId) throws Exception {
  logger.log(Level.INFO, "inside addinitialtr::");
    // The row limit comes from the AI property max_limit_create. A non-numeric value throws here,
    // before the try block, so the exception reaches the caller.
    Long rowCount = Long.valueOf(AIUtil.getAIProperty("max_limit_create"));
    SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
    Calendar calInsta = Calendar.getInstance();
      // The existing job id decides below whether the bean updates that job or adds a new one.
      Long jobId = AIUtil.getTrainingJobID(moduleId);
      logger.log(Level.INFO, "jobid ::"+jobId);
    // A null module id creates nothing.
    if(moduleId != null){
      try {
        Long systemUser = HdServiceDeskUtil.getInstance().getSystemUser();
        Date date = calInsta.getTime();
        // create training job bean with details
        TrainingJob trainingJob = (TrainingJob) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_job"));
        trainingJob.setModule(moduleId);
        trainingJob.setName("default training");
        trainingJob.setRows(rowCount);
        // set scheduler details
        JSONObject scheduler = new JSONObject();
        scheduler.put("type", "Once");
        scheduler.put("date", dateFormater.format(date));
        scheduler.put("hour", date.getHours());
        scheduler.put("minutes", date.getMinutes());
        // The scheduler is attached to the bean so the API call itself schedules the one-time run.
        trainingJob.put("scheduler", scheduler);
        logger.log(Level.INFO, "trainingjob::" + trainingJob);
        // An existing job is updated by its id and otherwise a new job is added. Both calls run as
        // the system user.
        if (jobId != null) {
          SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.UPDATE, trainingJob, null, null, true, systemUser, false, null);
          logger.log(Level.INFO, "training updated successfully::");
        } else {
          SDPAPIUtil.invokeAPICall("zia_training_job", null, EntityOperation.ADD, trainingJob, null, null, true, systemUser, false, null);
          logger.log(Level.INFO, "training added successfully::");
        }
      }
      catch(Exception ex) {
        logger.log(Level.SEVERE, ex.getMessage());
      }
    }
  }
}
