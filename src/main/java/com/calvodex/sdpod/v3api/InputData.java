package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input of a request: the entity's JSON for add and update, or {"list_info": {...}} for a list.
 */
public class InputData
{
    private final Entity entity;
    private final JSONObject input;

    public InputData(Entity entity, JSONObject input)
    {
        this.entity = entity;
        this.input = input == null ? new JSONObject() : input;
    }

    /** The input as a bean of the entity; a bean given as input is used as it is. */
    public EntityBeanObject getCurrentBeanObject()
    {
        return input instanceof EntityBeanObject ? (EntityBeanObject) input : EntityBeanObject.getNewBeanObject(entity, input);
    }

    public JSONObject getListInfo()
    {
        return input.optJSONObject("list_info");
    }
}
