/*
 * Checked exception wrapping the cause of a failed mail load.
 */
package com.calvodex.servicedesk.mailutils;

public class FetcherException extends Exception
{
    public FetcherException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
