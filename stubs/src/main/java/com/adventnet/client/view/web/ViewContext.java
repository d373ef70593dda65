/*
 * Stand-in for the maker's list-view framework: one rendering of a view for a request. Its state
 * parameters start as the request's parameters and live for that request.
 */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext
{
    private final ViewModel model;
    private final HttpServletRequest request;
    private final Map<String, Object> state = new HashMap<>();

    public ViewContext(ViewModel model, HttpServletRequest request)
    {
        this.model = model;
        this.request = request;
        Map<String, String[]> parameters = request.getParameterMap();
        if (parameters != null)
        {
            for (Map.Entry<String, String[]> entry : parameters.entrySet())
            {
                state.put(entry.getKey(), entry.getValue()[0]);
            }
        }
    }

    public ViewModel getModel()
    {
        return model;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public String getUniqueId()
    {
        return model.getViewName();
    }

    public Object getStateParameter(String name)
    {
        return state.get(name);
    }

    public void setStateParameter(String name, String value)
    {
        state.put(name, value);
    }

    public String toString()
    {
        return getUniqueId();
    }
}
