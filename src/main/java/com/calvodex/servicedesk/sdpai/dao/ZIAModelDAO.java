package com.calvodex.servicedesk.sdpai.dao;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import org.json.JSONObject;

/**
 * The models of Zia modules (ZIAModel, through the zia_model entity); a module has one active model.
 */
public class ZIAModelDAO
{
    private static ZIAModelDAO ziaModelDAO = new ZIAModelDAO();
    private final Entity entity = Entity.getByName("zia_model");

    public static ZIAModelDAO getInstance()
    {
        return ziaModelDAO;
    }

    /** The module's active model, or null. */
    public ZIAModel getActiveModel(Long moduleId) throws Exception
    {
        JSONObject criteria = RuleParser.combine(RuleParser.getCriteriaObject("module", moduleId, 0), RuleParser.getCriteriaObject("is_active", true, 0), "and");
        JSONObject[] models = handler().list(new JSONObject().put("search_criteria", criteria), null, null);
        return models.length == 0 ? null : (ZIAModel) models[0];
    }

    /** Makes the new model the module's active one. */
    public void addActiveModel(Long moduleId, String modelId, Long userId) throws Exception
    {
        ZIAModel old = getActiveModel(moduleId);
        if (old != null)
        {
            handler().update(old.getId(), EntityBeanObject.getNewBeanObject(entity, new JSONObject().put("is_active", false)));
        }
        JSONObject model = new JSONObject().put("module", moduleId).put("model_id", modelId).put("is_active", true).put("created_by", userId).put("created_time", System.currentTimeMillis());
        handler().add(EntityBeanObject.getNewBeanObject(entity, model), null);
    }

    private DefaultEntityHandler handler()
    {
        return EntityLocator.getEntityHandler(entity);
    }
}
