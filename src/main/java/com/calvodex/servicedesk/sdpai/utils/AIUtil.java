/*
 * Reads and writes the AI tables for the thread's helpdesk, which comes from MDHThreadLocal:
 * module rows with their active models, string settings from AI_Properties, training job ids and
 * training records. getTrainingDataset builds records from the helpdesk's requests and sets them
 * on the training parameters. It can also store them as custom rows, which getTrainingData and
 * getTrainingRecordCount read back through the same dataCriteria filter. Settings such as
 * min_limit_create are parsed where they are used, so each must hold a value of the expected form.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zia modules, settings (AI_Properties), training jobs, models and training data. Training data
 * of an action is kept in AI_TrainingData: "default" rows come with the product, "custom" rows are
 * the helpdesk's last dataset.
 */
public class AIUtil
{
    /** The request column whose value an action learns to predict. */
    private static final Map<String, String> LABEL_COLUMNS = Map.of("categoryprediction", "CATEGORY", "templateprediction", "TEMPLATENAME");

    /**
     * The criteria is null, so every AI_Module row is read. Callers filter the rows themselves, as
     * handleAccuracyScheduling does with TRAINING_ENABLED.
     */
    public static DataObject getZIAModuleDO() throws Exception
    {
        return DataAccessUtil.getInstance().get("AI_Module", (Criteria) null);
    }

    /** The modules by name, each a list of its actions with their switches, status and active model. */
    public static JSONObject getZIAActionList() throws Exception
    {
        JSONObject list = new JSONObject();
        for (Iterator<Row> it = getZIAModuleDO().getRows("AI_Module"); it.hasNext();)
        {
            Row row = it.next();
            // There is one active-model lookup per module row. A module without an active model
            // gets no "model" key, because putOpt drops null values.
            ZIAModel model = ZIAModelDAO.getInstance().getActiveModel(row.getLong("MODULEID"));
            // append puts the first entry under a module name into a new array and adds later ones
            // to it, so two actions of one module end up in the same list.
            list.append(row.getString("MODULENAME"), new JSONObject().put("action", row.get("ACTIONNAME")).put("training_enabled", row.get("TRAINING_ENABLED"))
                .put("action_enabled", row.get("ACTION_ENABLED")).putOpt("status", row.get("STATUS")).putOpt("model", model == null ? null : model.getModelId()));
        }
        return list;
    }

    /** The value of the setting, or null. */
    public static String getAIProperty(String name) throws Exception
    {
        DataObject propDO = DataAccessUtil.getInstance().get("AI_Properties", new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), name, QueryConstants.EQUAL));
        return (String) propDO.getFirstValue("AI_Properties", "PROPVALUE");
    }

    /** The id of the module's training job, or null. */
    public static Long getTrainingJobID(Long moduleId) throws Exception
    {
        DataObject jobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleId, QueryConstants.EQUAL));
        return (Long) jobDO.getFirstValue("AI_TrainingJob", "ID");
    }

    /** ZIA/output in the home, where the training engine writes the models. */
    public static File getModelDir()
    {
        // The path is built from SDDataManager's root dir on each call. For example, root /opt/sd
        // gives /opt/sd/ZIA/output where the separator is /.
        return new File(SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output");
    }

    /** Whether the module has an active model whose file is there. */
    public static boolean modelAvailable(String action, Long moduleId) throws Exception
    {
        ZIAModel model = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        // Both must hold. A model row whose file is gone from the model directory gives false, and
        // so does a file with no active model row.
        return model != null && new File(getModelDir(), model.getModelId()).exists();
    }

    /** The setting "<action>_algorithm"; the operation does not change it. */
    public static String getAlgorithm(String operation, String action) throws Exception
    {
        return getAIProperty(action + "_algorithm");
    }

    /**
     * The newest requests of the thread's helpdesk that have the action's label, at most the job's
     * rows, as the dataset of the parameters. Fewer than the setting min_limit_create give status
     * "failure" and no dataset. With store, they become the helpdesk's custom training data.
     */
    public static JSONObject getTrainingDataset(TrainingParameter trParams, boolean store) throws Exception
    {
        String action = trParams.getActionName();
        // Only categoryprediction (CATEGORY) and templateprediction (TEMPLATENAME) have a label
        // column. Any other action fails here, before a query runs.
        String label = LABEL_COLUMNS.get(action);
        if (label == null)
        {
            throw new IllegalArgumentException("No training dataset for " + action);
        }
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        // Requests of other helpdesks and requests whose label column is null are left out, so
        // every record has a label.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorkOrder", label), null, QueryConstants.NOT_EQUAL)));
        // Descending WORKORDERID puts the newest requests first, so the range keeps the newest
        // ones.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        // The job's rows must be set, because intValue on a null Long throws here.
        query.setRange(new Range(1, trParams.getJob().getRows().intValue()));
        JSONArray records = new JSONArray();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("WorkOrder"); it.hasNext();)
        {
            Row row = it.next();
            // A null title or description counts as empty. For example, title "VPN down" with no
            // description gives the text "VPN down " with a trailing space.
            records.put(new JSONObject().put("text", Objects.toString(row.getString("TITLE"), "") + " " + Objects.toString(row.getString("DESCRIPTION"), "")).put("label", row.get(label)));
        }
        JSONObject result = new JSONObject().put("count", records.length());
        // min_limit_create must hold a number, or parseLong throws. With 50 and only 30 records,
        // the result is count 30 with status failure, and the parameters get no dataset.
        if (records.length() < Long.parseLong(getAIProperty("min_limit_create")))
        {
            return result.put("status", "failure");
        }
        // The dataset is set before storing, so the parameters hold it even when store is false.
        trParams.setDataset(records);
        if (store)
        {
            // This matches the action's custom rows that belong to this helpdesk or have a null
            // HELPDESKID. They are deleted and replaced by the new records.
            Criteria custom = dataCriteria(action).and(new Criteria(Column.getColumn("AI_TrainingData", "DATATYPE"), "custom", QueryConstants.EQUAL));
            DataObject dataDO = DataAccessUtil.getInstance().get("AI_TrainingData", custom);
            // A null criteria deletes every AI_TrainingData row read into dataDO, that is, the
            // matched custom rows.
            dataDO.deleteRows("AI_TrainingData", null);
            for (int i = 0; i < records.length(); i++)
            {
                Row row = new Row("AI_TrainingData");
                row.set("ACTIONNAME", action);
                row.set("DATATYPE", "custom");
                row.set("HELPDESKID", helpdeskId);
                row.set("TEXT", records.getJSONObject(i).getString("text"));
                row.set("LABEL", records.getJSONObject(i).get("label"));
                dataDO.addRow(row);
            }
            // The deletions and the new rows go to the database together in this one update call.
            DataAccessUtil.getInstance().update(dataDO);
        }
        return result.put("status", "success");
    }

    /** The stored training data of the action: the product's and the thread's helpdesk's. */
    public static JSONArray getTrainingData(String action) throws Exception
    {
        JSONArray records = new JSONArray();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get("AI_TrainingData", dataCriteria(action)).getRows("AI_TrainingData"); it.hasNext();)
        {
            Row row = it.next();
            records.put(new JSONObject().put("text", row.get("TEXT")).put("label", row.get("LABEL")));
        }
        return records;
    }

    /** The count of the action's training data of the type ("default" or "custom"). */
    public static Long getTrainingRecordCount(String action, String type) throws Exception
    {
        Criteria criteria = dataCriteria(action).and(new Criteria(Column.getColumn("AI_TrainingData", "DATATYPE"), type, QueryConstants.EQUAL));
        // The rows are read and counted in memory. When no rows match, the count is 0.
        return (long) DataAccessUtil.getInstance().get("AI_TrainingData", criteria).size("AI_TrainingData");
    }

    private static Criteria dataCriteria(String action)
    {
        // This matches rows of the thread's helpdesk or with a null HELPDESKID. The OR is built
        // first, so the AND with the action name applies to both.
        Criteria helpdesk = new Criteria(Column.getColumn("AI_TrainingData", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
            .or(new Criteria(Column.getColumn("AI_TrainingData", "HELPDESKID"), null, QueryConstants.EQUAL));
        return new Criteria(Column.getColumn("AI_TrainingData", "ACTIONNAME"), action, QueryConstants.EQUAL).and(helpdesk);
    }

    /** Sets the training status that technicians see on the action's module in the thread's helpdesk. */
    public static void updateStatusInTechSpace(String status, String action) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("AI_Module", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        DataObject moduleDO = DataAccessUtil.getInstance().get("AI_Module", criteria);
        // Every module row of that action in the helpdesk gets the status. When there is none, no
        // row is changed.
        for (Iterator<Row> it = moduleDO.getRows("AI_Module"); it.hasNext();)
        {
            Row row = it.next();
            row.set("STATUS", status);
            moduleDO.updateRow(row);
        }
        DataAccessUtil.getInstance().update(moduleDO);
    }
}
