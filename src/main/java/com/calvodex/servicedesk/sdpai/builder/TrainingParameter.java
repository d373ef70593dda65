package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import org.json.JSONArray;

/**
 * What one training run is given: job, module, operation, user, algorithm and the records to train
 * on ({text, label}: the dataset, else the positive and negative records, else the module's
 * stored training data); the engine's model id once trained.
 */
public class TrainingParameter
{
    private TrainingJob job;
    private AIModule aimodule;
    private String operation;
    private String actionName;
    private Long userID;
    private String algorithm;
    private JSONArray positiveJSON;
    private JSONArray negativeJSON;
    private boolean initialTraining;
    private JSONArray dataset;
    private String modelID;

    public TrainingJob getJob()
    {
        return job;
    }

    public void setJob(TrainingJob job)
    {
        this.job = job;
    }

    public AIModule getAimodule()
    {
        return aimodule;
    }

    public void setAimodule(AIModule aimodule)
    {
        this.aimodule = aimodule;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    public String getActionName()
    {
        return actionName;
    }

    public void setActionName(String actionName)
    {
        this.actionName = actionName;
    }

    public Long getUserID()
    {
        return userID;
    }

    public void setUserID(Long userID)
    {
        this.userID = userID;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public JSONArray getPositiveJSON()
    {
        return positiveJSON;
    }

    public TrainingParameter setPositiveJSON(JSONArray positiveJSON)
    {
        this.positiveJSON = positiveJSON;
        return this;
    }

    public JSONArray getNegativeJSON()
    {
        return negativeJSON;
    }

    public TrainingParameter setNegativeJSON(JSONArray negativeJSON)
    {
        this.negativeJSON = negativeJSON;
        return this;
    }

    public boolean isInitialTraining()
    {
        return initialTraining;
    }

    public TrainingParameter setInitialTraining(boolean initialTraining)
    {
        this.initialTraining = initialTraining;
        return this;
    }

    public JSONArray getDataset()
    {
        return dataset;
    }

    public void setDataset(JSONArray dataset)
    {
        this.dataset = dataset;
    }

    public String getModelID()
    {
        return modelID;
    }

    public void setModelID(String modelID)
    {
        this.modelID = modelID;
    }
}
