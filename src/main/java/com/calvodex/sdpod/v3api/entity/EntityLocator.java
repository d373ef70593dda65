package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * The handler that reads and writes an entity: the handler class its declaration names.
 */
public class EntityLocator
{
    public static DefaultEntityHandler getEntityHandler(Entity entity)
    {
        try
        {
            return (DefaultEntityHandler) Class.forName(DefaultEntityHandler.class.getPackageName() + "." + entity.getHandlerClassName()).getConstructor(Entity.class).newInstance(entity);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
