/*
 * Struts forward subclass built from a path alone, returned by product actions.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an action of the product goes next: Struts' forward to a path.
 */
public class ActionForward extends org.apache.struts.action.ActionForward
{
    public ActionForward(String path)
    {
        super(path);
    }
}
