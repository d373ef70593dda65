/*
 * Wraps a call's response so callers read its status and data through er.
 */
package com.calvodex.sdpod.v3api;

/**
 * The outcome of an API call.
 */
public class APIResult
{
    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er)
    {
        this.er = er;
    }
}
