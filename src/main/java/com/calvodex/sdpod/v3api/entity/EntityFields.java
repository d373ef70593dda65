/*
 * Reads an entity's declared fields from its name-keyed field map: all of them, one by name, or
 * only those flagged as holders of user-defined fields.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The declared fields of an entity.
 */
public class EntityFields
{
    public static Collection<Field> getFields(Entity entity)
    {
        return entity.fields.values();
    }

    /** Null when the entity has no such field. */
    public static Field getFieldByName(Entity entity, String name)
    {
        return entity.fields.get(name);
    }

    /** The fields that hold the user-defined fields of the entity. */
    public static List<Field> getUDFHolderFields(Entity entity)
    {
        List<Field> holders = new ArrayList<>();
        // The result follows the map's value order, and an entity with no holder fields gives an
        // empty list rather than null.
        for (Field field : getFields(entity))
        {
            if (field.isUDFHolder())
            {
                holders.add(field);
            }
        }
        return holders;
    }
}
