/*
 * Hands back the handler that the entity object itself holds, so callers reach any entity's reads
 * and writes through one static call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * The handler that reads and writes an entity, of the class its declaration names.
 */
public class EntityLocator
{
    public static DefaultEntityHandler getEntityHandler(Entity entity)
    {
        return entity.getHandlerInstance();
    }
}
