/*
 * Keeps one id-to-bean map per entity in CacheUtil under "PARTIAL_DATA_" plus the entity name,
 * registered against the entity's table. A miss falls back to the default one-row read and stores
 * the result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.List;

/**
 * An entity whose partial data is kept in the cache, by id, until its table is written.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
    public CachedEntityHandler(Entity entity)
    {
        super(entity);
    }

    /** A copy of the cached partial data, so callers may change it. */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        String key = "PARTIAL_DATA_" + entity.getName();
        HashMap<Long, EntityBeanObject> cache = (HashMap<Long, EntityBeanObject>) CacheUtil.getFromCache(key);
        if (cache == null)
        {
            cache = new HashMap<>();
            CacheUtil.addToCache(key, cache, List.of(entity.getTableName()));
        }
        EntityBeanObject partial = cache.get(id);
        // Missing rows are not cached, so asking for an absent id queries the table every time.
        if (partial == null && (partial = super.getPartialData(id)) != null)
        {
            cache.put(id, partial);
        }
        // Returning a copy keeps the cached bean unchanged when a caller edits the bean it gets.
        return partial == null ? null : EntityBeanObject.getNewBeanObject(entity, partial);
    }
}
