package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * A failed API call: a status code (4001 bad value, 4004 internal failure, 4007 not found), the
 * field at fault if any, and a message from the resource bundle.
 */
public class SDPAPIException extends Exception
{
    private final int statusCode;
    private final String field;

    public SDPAPIException(String messageKey, int statusCode)
    {
        super(SDResourceBundle.getI18nMsg(messageKey));
        this.statusCode = statusCode;
        this.field = null;
    }

    public SDPAPIException(int statusCode)
    {
        this(statusCode, null);
    }

    public SDPAPIException(int statusCode, String field)
    {
        super("Status " + statusCode + (field == null ? "" : " on " + field));
        this.statusCode = statusCode;
        this.field = field;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getField()
    {
        return field;
    }
}
