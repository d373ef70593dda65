package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The JSON of one entity. Ids are strings, as the API gives them; lookups are beans of the looked-up
 * entity. While tracking is on, every key put is recorded as given by the user, and an update then
 * writes only those keys.
 */
public class EntityBeanObject extends JSONObject
{
    private boolean tracking;
    private final Set<String> userGivenKeys = new LinkedHashSet<>();

    public static EntityBeanObject getNewBeanObject(Entity entity)
    {
        return getNewBeanObject(entity, null);
    }

    /** A bean of the entity's class holding the keys of json (may be null); lookup objects become beans. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json)
    {
        EntityBeanObject bean;
        try
        {
            bean = entity == null ? new EntityBeanObject() : (EntityBeanObject) entity.getBeanClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        if (json != null)
        {
            for (String key : json.keySet())
            {
                Object value = json.get(key);
                Field field = entity == null ? null : EntityFields.getFieldByName(entity, key);
                if (field != null && field.getLookup() != null && value instanceof JSONObject && !(value instanceof EntityBeanObject))
                {
                    value = getNewBeanObject(Entity.getByName(field.getLookup()), (JSONObject) value);
                }
                bean.put(key, value);
            }
        }
        return bean;
    }

    public Long getId()
    {
        return isNull("id") ? null : Long.valueOf(get("id").toString());
    }

    /** The lookup bean under the key, or null. */
    public EntityBeanObject getEntityBeanObject(String key)
    {
        Object value = opt(key);
        return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
    }

    public boolean isNull(Field field)
    {
        return isNull(field.getName());
    }

    public String optString(Field field)
    {
        return optString(field.getName());
    }

    public void trackUserGivenJSONKeys(boolean track)
    {
        tracking = track;
    }

    public Set<String> getUserGivenKeys()
    {
        return userGivenKeys;
    }

    @Override
    public JSONObject put(String key, Object value)
    {
        if (tracking)
        {
            userGivenKeys.add(key);
        }
        return super.put(key, value);
    }
}
