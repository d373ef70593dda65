/*
 * Reads the action and the portal id from the bean's JSON.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A Zia action of a module (for example categoryprediction of request) in one helpdesk.
 */
public class AIModule extends EntityBeanObject
{
    public String getAction()
    {
        return optString("action");
    }

    public Long getPortalId()
    {
        // A missing or JSON-null portal gives null; a number or a numeric string is parsed, so
        // "12" gives 12.
        return isNull("portal") ? null : Long.valueOf(get("portal").toString());
    }
}
