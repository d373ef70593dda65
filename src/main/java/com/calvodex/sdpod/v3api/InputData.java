/*
 * Wraps a request's raw input, which is never null, and turns it into an entity bean once, when it
 * is first needed. The entity decides both the bean class and the outer key of getInputJSON.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input of a request: the entity's JSON for add and update, or {"list_info": {...}} for a list;
 * for a sub-request also the id of the entity it acts on.
 */
public class InputData
{
    private final Entity entity;
    private final JSONObject input;
    final Long entityId;
    private EntityBeanObject bean;

    public InputData(Entity entity, JSONObject input)
    {
        this(input, entity, null);
    }

    public InputData(JSONObject input, Entity entity, Long entityId)
    {
        this.entity = entity;
        // A null input becomes an empty object, so getListInfo and the bean built from it never
        // see null.
        this.input = input == null ? new JSONObject() : input;
        this.entityId = entityId;
    }

    public Entity getEntity()
    {
        return entity;
    }

    /** The input as a bean of the entity, made once; a bean given as input is used as it is. */
    public EntityBeanObject getCurrentBeanObject()
    {
        if (bean == null)
        {
            // The bean is cached: a second call returns the same bean, with any changes made to it
            // since.
            bean = input instanceof EntityBeanObject ? (EntityBeanObject) input : EntityBeanObject.getNewBeanObject(entity, input);
        }
        return bean;
    }

    /** The input as the API takes it: {"<entity name>": {...}}. */
    public JSONObject getInputJSON()
    {
        return new JSONObject().put(entity.getName(), input);
    }

    public JSONObject getListInfo()
    {
        // Null when the input has no list_info object, as for a single GET or a write.
        return input.optJSONObject("list_info");
    }
}
