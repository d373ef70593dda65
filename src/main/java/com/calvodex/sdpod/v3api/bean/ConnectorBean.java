/*
 * Reads a connector's two end statements and its workflow from its JSON as typed beans.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.EntityFields;

/**
 * A connector of a workflow, from a port of its source statement to a port of its target.
 */
public class ConnectorBean extends EntityBeanObject
{
    public StatementBean getSourceStatement()
    {
        // Read through the entity's field, so a grouped field comes from its group object; a value
        // that is no StatementBean throws ClassCastException.
        return (StatementBean) opt(EntityFields.getFieldByName(getEntity(), "source_statement"));
    }

    public StatementBean getTargetStatement()
    {
        return (StatementBean) opt(EntityFields.getFieldByName(getEntity(), "target_statement"));
    }

    public WorkflowBean getWorkflow()
    {
        return (WorkflowBean) getEntityBeanObject("workflow");
    }
}
