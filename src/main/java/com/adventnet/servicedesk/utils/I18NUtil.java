/*
 * Turns an entity name and field name into a display label: the field is found through
 * EntityFields, and its display key is resolved with SDResourceBundle.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * Display names of entity fields.
 */
public class I18NUtil
{
    /** The message of the field's display key, or the field name when it has none. */
    public static String getI18NFieldName(String entityName, String fieldName)
    {
        Field field = EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
        // An unknown field, or one without a display key, comes back as the name that was passed
        // in.
        return field == null || field.getDisplayKey() == null ? fieldName : SDResourceBundle.getI18nMsg(field.getDisplayKey());
    }
}
