/*
 * Struts mapping subclass that converts configured forwards into the product's ActionForward type.
 */
package com.calvodex.servicedesk.mvc;

/**
 * The mapping of an action of the product (className of its Struts action mapping); the mapping's
 * parameter names the product's action class.
 */
public class ActionMapping extends org.apache.struts.action.ActionMapping
{
    /** The configured forward as the product's forward, or null when there is none. */
    @Override
    public ActionForward findForward(String name)
    {
        org.apache.struts.action.ActionForward forward = super.findForward(name);
        // The returned forward is built from the configured path alone.
        return forward == null ? null : new ActionForward(forward.getPath());
    }
}
