/*
 * An immutable record handed to listeners, holding the event type, the causing request, and the
 * beans exactly as passed to the constructor.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * An entity added or updated by a request: the bean after it and, on update, the bean before it.
 */
public class EntityEvent
{
    public final EntityBeanObject new_beanobj;
    public final EntityBeanObject old_ro_beanobj;
    public final APIRequest request;
    private final EventType type;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean)
    {
        this.type = type;
        this.request = request;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
    }

    public EventType getType()
    {
        return type;
    }
}
