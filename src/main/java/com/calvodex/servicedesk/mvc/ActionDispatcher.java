/*
 * Runs a product action class, named by the mapping's parameter, through Struts by reflection.
 */
package com.calvodex.servicedesk.mvc;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;

/**
 * The Struts action through which the product's actions run: it calls execute of the class named
 * by the mapping's parameter. A response the action has already written is not forwarded.
 */
public class ActionDispatcher extends Action
{
    @Override
    public org.apache.struts.action.ActionForward execute(org.apache.struts.action.ActionMapping mapping, org.apache.struts.action.ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A new action object per request; the class needs a no-argument constructor.
        Object action = Class.forName(mapping.getParameter()).getDeclaredConstructor().newInstance();
        ActionForward forward;
        try
        {
            // ActionMapping and ActionForm here are the product's types, so the mapping must be
            // the product's ActionMapping, and a form that is not a product ActionForm is passed
            // as null.
            forward = (ActionForward) action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
                .invoke(action, mapping, form instanceof ActionForm ? form : null, request, response);
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the action's own exception so Struts sees it directly; a cause that is an
            // Error stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return response.isCommitted() ? null : forward;
    }
}
