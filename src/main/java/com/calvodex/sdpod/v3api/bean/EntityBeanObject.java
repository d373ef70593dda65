/*
 * Builds and reads entity JSON. getNewBeanObject picks the bean class from the entity and converts
 * each declared field's value. The Field overloads route reads and writes through a group holder's
 * object, and the put and opt overrides add key tracking and the one-time load of a partial
 * object. Both are flags set after building, so keys put while a bean is built are never recorded.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of one entity. Ids are strings, as the API gives them; lookups (and the items of lookup
 * lists) are beans of the looked-up entity; a group holder's sub-fields sit in its object. While
 * tracking is on, every key put is recorded as given by the user, and an update then writes only
 * those keys. Transient values ride along with the bean but are no part of its JSON. A partial
 * object reads the full entity by its id the first time a key it lacks is asked for.
 */
public class EntityBeanObject extends JSONObject
{
    private Entity entity;
    private boolean tracking;
    private boolean partialObject;
    /**
     * Keeps insertion order, so keys come back in the order they were given; a key put twice is
     * kept once.
     */
    private final Set<String> userGivenKeys = new LinkedHashSet<>();
    /**
     * Kept outside the JSON map, so toString, keySet and clone never include them.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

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
            // A null entity gives a plain EntityBeanObject; otherwise the declared bean class
            // needs a no-argument constructor, or IllegalStateException is thrown.
            bean = entity == null ? new EntityBeanObject() : (EntityBeanObject) entity.getBeanClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        bean.entity = entity;
        if (json != null)
        {
            for (String key : json.keySet())
            {
                Field field = entity == null ? null : EntityFields.getFieldByName(entity, key);
                // Goes through the put override, but tracking is still off, so no key is recorded.
                bean.put(key, field == null ? json.get(key) : convert(field, json.get(key)));
            }
        }
        return bean;
    }

    private static Object convert(Field field, Object value)
    {
        // A group's keys are matched to its sub-fields by name; a key with no matching sub-field
        // is copied unchanged.
        if (field.isGroupHolder() && value instanceof JSONObject)
        {
            JSONObject group = new JSONObject();
            for (String key : ((JSONObject) value).keySet())
            {
                Object subValue = ((JSONObject) value).get(key);
                for (Field subField : field.getFields())
                {
                    subValue = subField.getName().equals(key) ? convert(subField, subValue) : subValue;
                }
                group.put(key, subValue);
            }
            return group;
        }
        // A bean passed in is kept as it is; a plain object such as {"id":"5"} becomes a bean of
        // the entity that the lookup names.
        if (field.getLookup() != null && value instanceof JSONObject && !(value instanceof EntityBeanObject))
        {
            return getNewBeanObject(Entity.getByName(field.getLookup()), (JSONObject) value);
        }
        if (field.getLookup() != null && value instanceof JSONArray)
        {
            JSONArray items = new JSONArray();
            for (Object item : (JSONArray) value)
            {
                // Each item is converted with the same field, so objects become beans and other
                // items, such as bare ids, stay as they are.
                items.put(convert(field, item));
            }
            return items;
        }
        return value;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public Long getId()
    {
        // Ids are held as strings: a missing or JSON-null id gives null, "42" gives 42, and a
        // non-numeric id throws NumberFormatException.
        return isNull("id") ? null : Long.valueOf(get("id").toString());
    }

    /** The lookup bean under the key, or null. */
    public EntityBeanObject getEntityBeanObject(String key)
    {
        Object value = opt(key);
        return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
    }

    @Override
    public Object opt(String key)
    {
        // The flag is cleared before the read, so the load happens at most once and a bean without
        // an id never loads; the loaded keys go in through super.put, so they are not recorded and
        // never overwrite a key already set.
        if (partialObject && key != null && !has(key) && has("id"))
        {
            partialObject = false;
            EntityBeanObject full = SDPAPIUtil.getEntityBeanObject(entity.getName(), getId());
            // When the entity cannot be read, nothing is added and the flag stays cleared, so a
            // missing key returns null.
            for (String name : full == null ? Set.<String>of() : full.keySet())
            {
                if (!has(name))
                {
                    super.put(name, full.get(name));
                }
            }
        }
        return super.opt(key);
    }

    /** The object that holds the field: the bean, or its group holder's object (made when create). */
    private JSONObject holder(Field field, boolean create)
    {
        if (field.getGroup() == null)
        {
            return this;
        }
        JSONObject group = optJSONObject(field.getGroup());
        // With create false, a missing group gives null, which the readers treat as absent.
        if (group == null && create)
        {
            group = new JSONObject();
            // Put through the override, so with tracking on, the group's key is recorded.
            put(field.getGroup(), group);
        }
        return group;
    }

    public Object opt(Field field)
    {
        JSONObject holder = holder(field, false);
        return holder == null ? null : holder.opt(field.getName());
    }

    public Object get(Field field)
    {
        Object value = opt(field);
        if (value == null)
        {
            // A missing key and a missing group both throw, but a JSON null does not, because opt
            // returns JSONObject.NULL.
            throw new JSONException("No value for " + field.getName());
        }
        return value;
    }

    public boolean has(Field field)
    {
        JSONObject holder = holder(field, false);
        return holder != null && holder.has(field.getName());
    }

    public boolean isNull(Field field)
    {
        return JSONObject.NULL.equals(opt(field));
    }

    public JSONObject put(Field field, Object value)
    {
        holder(field, true).put(field.getName(), value);
        return this;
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

    public void setPartialObject(boolean partialObject)
    {
        this.partialObject = partialObject;
    }

    public Object getTransientValue(String key)
    {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value)
    {
        transientValues.put(key, value);
    }

    /** A deep copy of the JSON, without transient values. */
    @Override
    public Object clone()
    {
        // Round-trips through the JSON text, so nested beans are rebuilt from their fields, while
        // tracking, recorded keys and the partial flag start out cleared.
        return getNewBeanObject(entity, new JSONObject(toString()));
    }

    @Override
    public JSONObject put(String key, Object value)
    {
        // Records every put while tracking is on, including puts made by code; a grouped field set
        // through put(Field) lands in a plain group object, so its name is not recorded.
        if (tracking)
        {
            userGivenKeys.add(key);
        }
        return super.put(key, value);
    }
}
