/*
 * Compares two beans of one entity field by field into a map from field name to FieldDiff, and
 * builds a bean that carries nothing but an id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comparing beans and making beans that only name an entity.
 */
public class EntityBeanUtil
{
    /**
     * The fields of the new bean's entity (group sub-fields included) whose values differ, by name.
     * Objects and arrays compare by content, other values by their text.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean)
    {
        Map<String, FieldDiff> diff = new HashMap<>();
        // The field list comes from the new bean's entity only. Each field is read from both beans
        // with opt, which can give null.
        for (Field field : EntityFields.getFields(newBean.getEntity()))
        {
            Object oldValue = oldBean.opt(field);
            Object newValue = newBean.opt(field);
            // Null equals only null, so null against "" counts as a change. An object or array on
            // the old side compared with a plain value on the new side is a change. For plain
            // values the number 5 and the string "5" have the same text, so they count as the
            // same.
            boolean same = oldValue == null || newValue == null ? oldValue == newValue
                    : oldValue instanceof JSONObject ? ((JSONObject) oldValue).similar(newValue)
                    : oldValue instanceof JSONArray ? ((JSONArray) oldValue).similar(newValue) : oldValue.toString().equals(newValue.toString());
            if (!same)
            {
                diff.put(field.getName(), new FieldDiff(oldValue, newValue));
            }
        }
        return diff;
    }

    /** A bean holding only the id. */
    public static EntityBeanObject getTempObject(Entity entity, Long id)
    {
        // The id is stored as its text, so 42L becomes "42". A null id throws a
        // NullPointerException at toString.
        return EntityBeanObject.getNewBeanObject(entity, new JSONObject().put("id", id.toString()));
    }
}
