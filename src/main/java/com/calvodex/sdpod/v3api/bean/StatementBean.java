/*
 * Reads a workflow statement's key and its module, type and workflow lookups.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A statement of a workflow. Its key names it among the statements of a workflow that is being
 * built (connectors name their statements by it); a stored statement is known by its id.
 */
public class StatementBean extends EntityBeanObject
{
    public String getKey()
    {
        // Without a key, the id stands in: a stored statement with id 7 gives "7", and one with
        // neither gives "null".
        return has("key") ? getString("key") : String.valueOf(getId());
    }

    public EntityBeanObject getModule()
    {
        // Null when the key is missing or holds no bean.
        return getEntityBeanObject("module");
    }

    public EntityBeanObject getType()
    {
        return getEntityBeanObject("type");
    }

    public WorkflowBean getWorkflow()
    {
        return (WorkflowBean) getEntityBeanObject("workflow");
    }
}
