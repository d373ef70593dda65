package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * The handler that reads and writes an entity.
 */
public class EntityLocator
{
    public static DefaultEntityHandler getEntityHandler(Entity entity)
    {
        return new DefaultEntityHandler(entity);
    }
}
