/*
 * Gives typed access to a change's roles.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A change.
 */
public class Change extends EntityBeanObject
{
    /** The role and user pairs of the change, empty when it has none. */
    public JSONArray getRoles()
    {
        // A missing key yields a new empty array that is not stored in the bean.
        return optJSONArray("roles", new JSONArray());
    }
}
