/*
 * Carries an API status code, an optional field and a message. The keyed constructors all lead to
 * the first one, which resolves the message from the bundle, while the code-only constructors
 * build their text without the bundle.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.List;

/**
 * A failed API call: a status code (4001 bad value, 4004 internal failure, 4007 not found, 4008
 * duplicate), the field at fault if any, and a message from the resource bundle.
 */
public class SDPAPIException extends Exception
{
    private final int statusCode;
    private final String field;

    public SDPAPIException(String messageKey, Object[] args, int statusCode, String field)
    {
        // The message is resolved once, when the exception is made.
        super(SDResourceBundle.getI18nMsg(messageKey, args));
        this.statusCode = statusCode;
        this.field = field;
    }

    /** The first of the fields is the one reported. */
    public SDPAPIException(String messageKey, Object[] args, int statusCode, List<String> fields)
    {
        // An empty list throws IndexOutOfBoundsException here.
        this(messageKey, args, statusCode, fields.get(0));
    }

    public SDPAPIException(String messageKey, String arg, int statusCode, String field)
    {
        this(messageKey, new Object[]{arg}, statusCode, field);
    }

    public SDPAPIException(String messageKey, int statusCode, String field)
    {
        this(messageKey, new Object[0], statusCode, field);
    }

    public SDPAPIException(String messageKey, int statusCode)
    {
        this(messageKey, statusCode, null);
    }

    public SDPAPIException(int statusCode)
    {
        this(statusCode, null);
    }

    public SDPAPIException(int statusCode, String field)
    {
        // For example, status 4007 on "id" gives the message "Status 4007 on id", and a null field
        // gives just "Status 4007".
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
