/*
 * Stores workflow statements with the default handler for the main row and keeps their attributes
 * as key-value rows of Statement_Attribute linked by STATEMENTID, all through WorkflowUtil. Reads
 * add the attributes after the base read. Writes validate through the module's WorkflowUtil
 * instance before the base write, whose addChildRows hook adds or edits attribute rows in the same
 * DataObject. The attribute helpers are given the current API request from APIContext, not the
 * bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statements of workflows: a Statement row and one Statement_Attribute row (key, value) per
 * attribute, written and read through WorkflowUtil. A statement is validated by its module's rules
 * before it is written; an update is checked as the stored statement with the input laid over it,
 * and then attaches the statement's notification content (operation attach_notification_content).
 */
public class StatementHandler extends DefaultEntityHandler
{
    private static final String TABLE = "Statement_Attribute";

    public StatementHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception
    {
        EntityBeanObject statement = super.get(id);
        if (statement != null)
        {
            // Attributes are added only when the row exists, so a missing id still gives null.
            WorkflowUtil.addAttributesToJSON(statement, APIContext.getAPIRequest(), null, entity, TABLE, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        }
        return statement;
    }

    @Override
    public JSONObject[] list(JSONObject listInfo, NavigationInfo navigationInfo, String operationName) throws Exception
    {
        JSONObject[] statements = super.list(listInfo, navigationInfo, operationName);
        // Attributes are added to all listed statements in one call, with list_info wrapped as a
        // ListInfo.
        WorkflowUtil.addAttributesToJSONArray(new JSONArray(statements), APIContext.getAPIRequest(), new ListInfo(listInfo), entity, TABLE, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        return statements;
    }

    @Override
    public EntityBeanObject add(EntityBeanObject input, NavigationInfo navigationInfo) throws Exception
    {
        validate(input);
        return super.add(input, navigationInfo);
    }

    @Override
    public EntityBeanObject update(Long id, EntityBeanObject input) throws Exception
    {
        // The stored statement comes from this class's get, so it includes its attributes, and
        // they are kept when the input leaves them out.
        EntityBeanObject stored = get(id);
        if (stored == null)
        {
            throw new SDPAPIException(4007, "id");
        }
        for (String key : stored.keySet())
        {
            // Only absent keys are filled in, so a key the input gives wins. For example, stored
            // {a:1,b:2} with input {b:3} validates as {a:1,b:3}.
            if (!input.has(key))
            {
                input.put(key, stored.get(key));
            }
        }
        validate(input);
        EntityBeanObject updated = super.update(id, input);
        // The notification sub-request is added only after the update has succeeded.
        WorkflowUtil.addAttachNotificationContentSubRequest(APIContext.getAPIRequest());
        return updated;
    }

    private static void validate(EntityBeanObject input) throws Exception
    {
        // The cast requires statement inputs to be a StatementBean; any other bean type throws
        // ClassCastException.
        StatementBean statement = (StatementBean) input;
        WorkflowUtil.getInstance(statement.getModule().getString("name")).validateAndPreprocessStatement(statement);
    }

    @Override
    protected void addChildRows(DataObject dobj, EntityBeanObject input, boolean isNew) throws Exception
    {
        APIRequest request = APIContext.getAPIRequest();
        // An add creates attribute rows. An edit goes through the edit variant, which is also
        // given the ATTRIBUTEID column.
        if (isNew)
        {
            WorkflowUtil.addAttributesToDO(dobj, request, WorkflowUtil.getStatementAttributeFields(), entity, TABLE, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        }
        else
        {
            WorkflowUtil.addAttributesToDOForEdit(dobj, request, WorkflowUtil.getStatementAttributeFields(), entity, TABLE, "STATEMENTID", "ATTRIBUTEID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        }
    }

    @Override
    public APIResult invokeOperation(APIRequest apiRequest) throws Exception
    {
        // Any other operation name falls through to the base, which fails with 4001.
        if (WorkflowUtil.OPERATION_ATTACH_NOTIFICATION_CONTENT.equals(apiRequest.convenienceOperationName))
        {
            return WorkflowUtil.attachNotificationContent(apiRequest);
        }
        return super.invokeOperation(apiRequest);
    }
}
