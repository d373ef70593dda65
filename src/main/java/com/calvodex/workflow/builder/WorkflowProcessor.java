/*
 * Loads workflows for the flow through a v3 API GET of the entity "workflow", using one shared
 * instance.
 */
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Workflows as the flow runs them.
 */
public class WorkflowProcessor
{
    private static final WorkflowProcessor INSTANCE = new WorkflowProcessor();

    public static WorkflowProcessor getInstance()
    {
        return INSTANCE;
    }

    /** The workflow with its statements and connectors, or null when there is none. */
    public WorkflowBean getWorkflowBean(Long workflowId)
    {
        // The bean from the GET is cast to WorkflowBean, so the entity must return that type.
        return (WorkflowBean) SDPAPIUtil.getEntityBeanObject("workflow", workflowId);
    }
}
