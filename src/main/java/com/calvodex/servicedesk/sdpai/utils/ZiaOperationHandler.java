/*
 * Sends one training job to the training engine over HTTP and records the answer. trainData
 * gathers the records, cuts them to the job's rows and posts them as JSON to engine_url plus
 * "/train". On a 200 reply it stores the returned model id as the module's active model through
 * ZIAModelDAO. The handler keeps no per-call state, so the one shared instance serves every
 * caller.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands training to the training engine (setting engine_url), which writes the model to
 * ZIA/output/<model id> in the home.
 */
public class ZiaOperationHandler
{
    private static ZiaOperationHandler handler = new ZiaOperationHandler();
    private static Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());

    public static ZiaOperationHandler getInstance()
    {
        return handler;
    }

    /**
     * Trains on the parameters' records, at most the job's rows. A model made by the engine becomes
     * the module's active model and its id is set on the parameters; a refusal leaves no model id.
     */
    public void trainData(TrainingParameter trParams) throws Exception
    {
        AIModule module = trParams.getAimodule();
        JSONArray records = trParams.getDataset();
        // Records come from the first source present: the parameters' dataset, then the positive
        // and negative records joined with positives first, then the action's stored training
        // data.
        if (records == null && (trParams.getPositiveJSON() != null || trParams.getNegativeJSON() != null))
        {
            records = new JSONArray();
            records.putAll(trParams.getPositiveJSON() == null ? new JSONArray() : trParams.getPositiveJSON());
            records.putAll(trParams.getNegativeJSON() == null ? new JSONArray() : trParams.getNegativeJSON());
        }
        if (records == null)
        {
            records = AIUtil.getTrainingData(module.getAction());
        }
        Long rows = trParams.getJob().getRows();
        // Records are dropped from the end until at most rows are left. For example, 120 records
        // with rows 100 lose the last 20. A null rows keeps them all.
        while (rows != null && records.length() > rows)
        {
            records.remove(records.length() - 1);
        }
        // putOpt leaves out "algorithm" when it is null.
        JSONObject job = new JSONObject().put("action", module.getAction()).put("operation", trParams.getOperation()).putOpt("algorithm", trParams.getAlgorithm())
            .put("initial", trParams.isInitialTraining()).put("records", records).put("output", AIUtil.getModelDir().getPath());
        HttpRequest request = HttpRequest.newBuilder(URI.create(AIUtil.getAIProperty("engine_url") + "/train")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(job.toString())).build();
        // A new client is made for each call, and send blocks until the engine answers.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
        {
            logger.log(Level.SEVERE, "Training of {0} refused: {1}", new Object[] { module.getAction(), response.body() });
            return;
        }
        // A 200 reply must be JSON with a model_id string. Otherwise a JSONException ends the call
        // before any model is stored.
        String modelId = new JSONObject(response.body()).getString("model_id");
        ZIAModelDAO.getInstance().addActiveModel(module.getId(), modelId, trParams.getUserID());
        trParams.setModelID(modelId);
        logger.log(Level.INFO, "Model {0} trained for {1}", new Object[] { modelId, module.getAction() });
    }
}
