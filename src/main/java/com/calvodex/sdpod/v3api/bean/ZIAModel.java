/*
 * Reads the model id from a trained model's JSON.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A model the training engine made for a Zia module; its file is ZIA/output/<model id> in the home.
 */
public class ZIAModel extends EntityBeanObject
{
    public String getModelId()
    {
        // Null when model_id is missing or JSON null.
        return optString("model_id", null);
    }
}
