/*
 * Holds a request's result key and its optional parent entity and id; all three are fixed when it
 * is built, so changing the parent means making a new instance.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Where a request points: the key of its result list (the last part of the path) and, for a path
 * such as "changes/5/status_comments", the parent entity and id.
 */
public class NavigationInfo
{
    private final String key;
    private final Entity parentEntity;
    private final Long parentId;

    public NavigationInfo(String key, Entity parentEntity, Long parentId)
    {
        this.key = key;
        this.parentEntity = parentEntity;
        // The parent entity and id are both null for a path with no parent.
        this.parentId = parentId;
    }

    public String getKey()
    {
        return key;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Long getParentId()
    {
        return parentId;
    }
}
