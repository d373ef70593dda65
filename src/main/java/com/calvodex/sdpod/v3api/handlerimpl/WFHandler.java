/*
 * Serves workflows through the default entity handler and adds the child statements and connectors
 * that belong to each workflow. Reading loads both child lists by workflow id and rewrites
 * connector ports through the WorkflowUtil of the workflow's module. Adding with statements
 * resolves the module, validates, then inserts the workflow, its statements and its connectors in
 * that order, so that connector ends can receive the ids the statements were given. History rows
 * are written directly through DataAccessUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TransactionManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflows with their statements and connectors (by id; ports as the module shows them). A workflow
 * added with statements takes its stored module (given by id or name), is validated by that
 * module's rules, then written with its
 * statements and connectors in one transaction; its connectors name their statements by key. The
 * operation "invalidate" marks a workflow not validated and records the reason in its history.
 */
public class WFHandler extends DefaultEntityHandler
{
    public WFHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception
    {
        // Returns null when the default handler finds no workflow, before any child query runs.
        EntityBeanObject workflow = super.get(id);
        if (workflow == null)
        {
            return null;
        }
        // Comparator 0 is equality, so both child lists are filtered by this workflow's id, and
        // the same criteria object serves statements and connectors.
        JSONObject criteria = RuleParser.getCriteriaObject("workflow.id", id, 0);
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", criteria, "id", true);
        // The module's WorkflowUtil is chosen by the name in the workflow's module object, so each
        // module shows its own port forms.
        WorkflowUtil util = WorkflowUtil.getInstance(workflow.getEntityBeanObject("module").getString("name"));
        for (int i = 0; i < connectors.length(); i++)
        {
            ConnectorBean connector = (ConnectorBean) connectors.get(i);
            // Stored ports are converted to their shown form; for the change module a stored "12"
            // becomes OUTPUT_PORT_PREFIX + "12", while the default port stays as it is.
            WorkflowUtil.setSourcePort(connector, util.getTransformedConnectorSourcePort(connector.getSourceStatement(), WorkflowUtil.getSourcePort(connector)));
            WorkflowUtil.setTargetPort(connector, util.getTransformedConnectorTargetPort(connector.getTargetStatement(), WorkflowUtil.getTargetPort(connector)));
        }
        workflow.put("statements", WorkflowSDPODAPIUtil.getList("statement", criteria, "id", true));
        // put returns the same bean, which now holds both child lists.
        return (EntityBeanObject) workflow.put("connectors", connectors);
    }

    @Override
    public EntityBeanObject add(EntityBeanObject input, NavigationInfo navigationInfo) throws Exception
    {
        // Input without statements is a plain add, with no module lookup, no validation and no
        // transaction.
        if (!input.has("statements"))
        {
            return super.add(input, navigationInfo);
        }
        WorkflowBean workflow = (WorkflowBean) input;
        // columnValue resolves the module given in the input to its id through the workflow's
        // module field.
        Long moduleId = (Long) columnValue(EntityFields.getFieldByName(entity, "module"), workflow.opt("module"));
        // The input module is replaced by the module's partial data so that WorkflowUtil.getModule
        // can read it during validation.
        workflow.put("module", EntityLocator.getEntityHandler(Entity.getByName("workflow_module")).getPartialData(moduleId));
        // Validation runs before any transaction starts, so a rejected workflow writes nothing.
        WorkflowUtil.getInstance(WorkflowUtil.getModule(workflow)).validateAndPreprocessWorkflow(workflow);
        TransactionManager transaction = ResourcesUtil.getInstance().getUserTransaction();
        // A transaction is begun only if none is active. A caller's transaction is neither
        // committed nor rolled back here, so the caller decides its outcome.
        boolean begin = transaction.getTransaction() == null;
        if (begin)
        {
            transaction.begin();
        }
        try
        {
            // The workflow row is written first because every statement and connector refers to
            // its id, which is sent as text in a small reference object.
            Long id = super.add(workflow, navigationInfo).getId();
            JSONObject ref = new JSONObject().put("id", id.toString());
            // Maps each statement's key to the id it received, so that connectors, which name
            // their ends by key, can be given real ids.
            Map<String, String> statementIds = new HashMap<>();
            for (StatementBean statement : WorkflowUtil.getStatements(workflow))
            {
                statement.put("workflow", ref);
                // Every statement must be added before any connector, since connector ends are
                // filled from this map.
                statementIds.put(statement.getKey(), addChild("statement", statement).get("id").toString());
            }
            for (ConnectorBean connector : WorkflowUtil.getConnectors(workflow))
            {
                connector.put("workflow", ref);
                connector.getSourceStatement().put("id", statementIds.get(connector.getSourceStatement().getKey()));
                connector.getTargetStatement().put("id", statementIds.get(connector.getTargetStatement().getKey()));
                addChild("connector", connector);
            }
            if (begin)
            {
                transaction.commit();
            }
            // Rereads the workflow so the result carries the stored children, with ports in their
            // shown form.
            return get(id);
        }
        catch (Exception e)
        {
            // Only a transaction begun here is rolled back; the exception is rethrown either way.
            if (begin)
            {
                transaction.rollback();
            }
            throw e;
        }
    }

    private static EntityBeanObject addChild(String entityName, EntityBeanObject child) throws Exception
    {
        // Each child is added through the API layer's ADD operation on the child entity's path.
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.ADD, entityName, child, Entity.getByName(entityName).getPath());
        if (result.er.getFinalStatus() == MessageType.FAILED)
        {
            // A failed add becomes SDPAPIException 4004 naming the entity, and that makes add roll
            // back a transaction it began.
            throw new SDPAPIException(4004, entityName);
        }
        return (EntityBeanObject) result.er.getData();
    }

    @Override
    public EntityBeanObject update(Long id, EntityBeanObject input) throws Exception
    {
        // Any request other than the "invalidate" convenience operation is a normal update with
        // the given input.
        if (!"invalidate".equals(APIContext.getAPIRequest().convenienceOperationName))
        {
            return super.update(id, input);
        }
        // Only validated=false is written and every other field of the input is ignored; the
        // input's reason goes to the history row instead.
        EntityBeanObject updated = super.update(id, EntityBeanObject.getNewBeanObject(entity, new JSONObject().put("validated", false)));
        // The history row names the workflow entity itself, carries no details and records the
        // acting user. A missing reason is stored as the empty string that optString gives.
        addHistoryForChildOperation(id, entity, "invalidate", input.optString("reason"), null, null);
        return updated;
    }

    /** A history row of the workflow for an operation on it or on one of its statements or connectors (operatorId null: the acting user). */
    public void addHistoryForChildOperation(Long workflowId, Entity childEntity, String operation, String description, EntityBeanObject child, Long operatorId) throws Exception
    {
        Row row = new Row("WorkflowHistory");
        row.set("WORKFLOWID", workflowId);
        row.set("OPERATION", operation);
        row.set("ENTITYNAME", childEntity.getName());
        row.set("DESCRIPTION", description);
        // DETAILS holds the child's JSON text.
        row.set("DETAILS", child == null ? null : child.toString());
        // An explicit operatorId overrides the logged-in user.
        row.set("OPERATORID", operatorId == null ? APIContext.getLoggedInUserId() : operatorId);
        DataObject dobj = new DataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }
}
