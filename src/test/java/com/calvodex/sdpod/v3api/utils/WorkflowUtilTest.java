package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.WorkflowUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 28-34: change and release workflows built, read, edited and trimmed through the v3 layer. */
class WorkflowUtilTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
    }

    static JSONObject call(Long id, EntityOperation operation, String entity, JSONObject input)
    {
        return WorkflowSDPODAPIUtil.getAPIResultFormJSON(id, operation, entity, input, Entity.getByName(entity).getPath(), null).er.getResultJSON(operation);
    }

    static JSONObject added(String entity, JSONObject input)
    {
        JSONObject result = call(null, EntityOperation.ADD, entity, input);
        assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
        return result.getJSONObject(entity);
    }

    static JSONObject st(String key, String type, Object... attributes)
    {
        JSONObject statement = new JSONObject().put("key", key).put("type", new JSONObject().put("name", type));
        for (int i = 0; i < attributes.length; i += 2)
        {
            statement.put((String) attributes[i], attributes[i + 1]);
        }
        return statement;
    }

    static JSONArray ids(Object... ids)
    {
        JSONArray items = new JSONArray();
        Arrays.stream(ids).forEach(id -> items.put(new JSONObject().put("id", id)));
        return items;
    }

    static JSONObject cn(String from, String port, String to)
    {
        return new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", from)).putOpt("source_port", port))
                .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", to)));
    }

    /** start -> Planning stage -> approval -> end, a rejection going back to the stage. */
    static JSONObject changeFlow(String name, JSONObject... more)
    {
        JSONArray statements = new JSONArray().put(st("start", "StartEndNode", "is_start_node", true)).put(st("stage", "Stage", "stage_id", "2", "statuses", ids(2)))
                .put(st("appr", "Approval", "statuses", ids("approved", "rejected"))).put(st("end", "StartEndNode"));
        JSONArray connectors = new JSONArray().put(cn("start", null, "stage")).put(cn("stage", "output_2", "appr")).put(cn("appr", "approved", "end")).put(cn("appr", "rejected", "stage"));
        for (JSONObject item : more)
        {
            (item.has("type") ? statements : connectors).put(item);
        }
        return new JSONObject().put("name", name).put("module", new JSONObject().put("name", "change")).put("statements", statements).put("connectors", connectors);
    }

    static String refusal(JSONObject flow)
    {
        JSONObject status = call(null, EntityOperation.ADD, "workflow", flow).getJSONObject("response_status");
        assertEquals(4001, status.getInt("status_code"), status.toString());
        return status.getJSONArray("messages").getJSONObject(0).getString("message");
    }

    static long statementId(JSONObject workflow, String type)
    {
        for (Object statement : workflow.getJSONArray("statements"))
        {
            if (((JSONObject) statement).getJSONObject("type").getString("name").equals(type))
            {
                return ((JSONObject) statement).getLong("id");
            }
        }
        return -1;
    }

    static StatementBean statement(long id)
    {
        return getStatementDetails(id);
    }

    @Test
    void job28BuildsAndValidatesChangeAndReleaseWorkflows() throws Exception
    {
        JSONObject flow = added("workflow", changeFlow("Flow 28"));
        assertTrue(flow.getBoolean("validated"));
        assertEquals(4, flow.getJSONArray("statements").length());
        assertEquals("output_2", flow.getJSONArray("connectors").getJSONObject(1).getJSONObject("source").getString("source_port"));
        JSONObject release = new JSONObject().put("name", "Release 28").put("module", new JSONObject().put("name", "release")).put("statements", new JSONArray()
                .put(st("s", "StartEndNode", "is_start_node", true)).put(st("dev", "Stage", "stage_id", 3, "statuses", ids(3))).put(st("e", "StartEndNode")))
                .put("connectors", new JSONArray().put(cn("s", null, "dev")).put(cn("dev", "3", "e")));
        assertEquals("Deployment", added("workflow", release).getJSONArray("statements").getJSONObject(1).getJSONObject("stage").getString("name"));
        assertEquals(SDResourceBundle.getI18nMsg("sdp.admin.workflow.validation.loop"), refusal(changeFlow("Loop", cn("appr", "rejected", "appr"))));
        assertEquals(SDResourceBundle.getI18nMsg("sdp.admin.workflow.validation.deadend"), refusal(changeFlow("Dead end", st("c", "Condition", "criteria", new JSONArray()), cn("start", null, "c"))));
        assertEquals(SDResourceBundle.getI18nMsg("sdp.admin.workflow.validation.unreachableflow"), refusal(changeFlow("Unreachable", st("c", "Condition", "criteria", new JSONArray()), cn("c", null, "end"))));
        JSONObject noStart = changeFlow("No start");
        noStart.getJSONArray("statements").getJSONObject(0).put("is_start_node", false);
        assertEquals(SDResourceBundle.getI18nMsg("sdp.admin.workflow.validation.missingstartend"), refusal(noStart));
        JSONObject badAttribute = changeFlow("Bad attribute");
        badAttribute.getJSONArray("statements").getJSONObject(1).put("options", new JSONArray());
        assertEquals("The attribute options is not allowed in a Stage statement", refusal(badAttribute));
        badAttribute.getJSONArray("statements").getJSONObject(1).remove("options").toString();
        badAttribute.getJSONArray("statements").getJSONObject(1).put("statuses", ids(8));
        assertEquals("Status 4001 on statuses", refusal(badAttribute));
        assertNull(WorkflowSDPODAPIUtil.getList("workflow", RuleParser.getCriteriaObject("name", "Bad attribute", 0)).optJSONObject(0));
    }

    @Test
    void job29StatementAttributesAreWrittenReconciledAndRead() throws Exception
    {
        JSONObject flow = added("workflow", changeFlow("Flow 29"));
        long stage = statementId(flow, "Stage"), appr = statementId(flow, "Approval");
        JSONArray rows = WorkflowSDPODAPIUtil.getList("statement_attribute", RuleParser.getCriteriaObject("statement.id", stage, 0), "key", true);
        assertEquals("[stage_id, statuses]", Arrays.toString(rows.toList().stream().map(row -> ((java.util.Map<?, ?>) row).get("key")).toArray()));
        assertEquals("[{\"id\":\"2\"}]", rows.getJSONObject(1).getString("value"));
        JSONObject edit = new JSONObject().put("approvers", new JSONArray().put(new JSONObject("{\"id\":\"3\",\"x\":1,\"user\":{\"id\":1,\"y\":2}}")));
        JSONObject edited = call(appr, EntityOperation.UPDATE, "statement", edit).getJSONObject("statement");
        assertEquals("[{\"id\":\"3\",\"user\":{\"id\":1}}]", edited.getJSONArray("approvers").toString());
        assertEquals(2, edited.getJSONArray("statuses").length());
        edited = call(appr, EntityOperation.UPDATE, "statement", new JSONObject().put("approvers", new JSONArray())).getJSONObject("statement");
        assertFalse(edited.has("approvers"));
        assertEquals(2, edited.getJSONArray("statuses").length());
        JSONObject stageEdit = call(stage, EntityOperation.UPDATE, "statement", new JSONObject().put("stage_id", 8).put("statuses", ids(8, 9)).put("stage", "sent")).getJSONObject("statement");
        assertEquals("Close", stageEdit.getJSONObject("stage").getString("name"));
        assertEquals("[\"8\",\"9\"]", new JSONArray(stageEdit.getJSONArray("statuses").toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("id")).toArray()).toString());
        for (Object listed : getWorkflowStatements(flow.getLong("id")))
        {
            assertTrue(((StatementBean) listed).has("type"));
        }
        assertEquals("8", getWorkflowStatements(flow.getLong("id")).stream().filter(s -> s.getId() == stage).findFirst().get().getString("stage_id"));
    }

    @Test
    void job30LooksUpWorkflowsInstancesAndExecutions() throws Exception
    {
        long id = added("workflow", changeFlow("Flow 30")).getLong("id");
        assertEquals("Default Change Workflow", getDefaultWorkflow(1L).getString("name"));
        assertEquals("Default Release Workflow", getDefaultWorkflow(2L).getString("name"));
        WorkflowBean workflow = getWorkflow(id);
        assertEquals("change", getModule(workflow));
        assertEquals("change", getWorkflowModuleFromThreadLocal(id));
        assertEquals(Boolean.TRUE, getPartialDataFromCache(id).get("validated"));
        assertEquals("change", getWorkflowBaseDetailsFromCache().get(id).getJSONObject("module").getString("name"));
        StatementBean appr = findCurrentStatement(statementId(workflow, "Approval"), getStatements(workflow));
        assertEquals("change", getStatementModule(appr.getId()));
        assertTrue(isStartNode(getStartNode(workflow)) && isEndNode(getEndNode(workflow)));
        ConnectorBean approved = getOutgoingConnectorBySourcePort(appr, "approved");
        assertEquals(getEndNode(workflow).getKey(), approved.getTargetStatement().getKey());
        assertNotNull(duplicateConnector(workflow, approved));

        APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("change"), new JSONObject().put("title", "Upgrade")), null, true, EntityOperation.ADD);
        addWorkflowInstanceCreateSubRequest(request, id, null, "change");
        long change = ((EntityBeanObject) WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(Entity.getByName("change"), request).er.getData()).getId();
        Long instance = ChangeWorkflowUtil.getInstance().getWorkflowInstanceIdForEntity(change);
        assertEquals(java.util.List.of(instance), ChangeWorkflowUtil.getInstance().filterModuleWorkflowInstances(RuleParser.getCriteriaObject("workflow.id", id, 0)));
        assertEquals(2L, getWorkflowInstanceStatusDetails("Completed").getId());
        JSONObject execution = added("workflow_instance_execution", new JSONObject().put("workflow_instance", new JSONObject().put("id", instance)).put("connector", approved));
        assertEquals(1, getExcutionsForConnector(approved).size());
        replaceExcutionsWithVirtualConnectors(approved);
        assertEquals(0, getExcutionsForConnector(approved).size());
        long virtual = WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_instance_execution", execution.getLong("id")).getEntityBeanObject("connector").getId();
        assertTrue(connectorExists(virtual) && virtual != approved.getId());
        deleteWorkflowInstaceExecution(execution.getLong("id"));
        deleteWorkflowInstance(instance);
        assertNull(ChangeWorkflowUtil.getInstance().getWorkflowInstanceIdForEntity(change));

        invalidateWorkflow(id, "test");
        assertEquals(Boolean.FALSE, getPartialDataFromCache(id).get("validated"));
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> addWorkflowInstanceCreateSubRequest(request, id, null, "change"));
        assertEquals("The workflow Flow 30 is not validated", refused.getMessage());
    }

    @Test
    void job31DetectsModifiedStatements() throws Exception
    {
        WorkflowBean old = WorkflowProcessor.getInstance().getWorkflowBean(added("workflow", changeFlow("Flow 31")).getLong("id"));
        WorkflowBean edited = (WorkflowBean) old.clone();
        assertFalse(isWorkflowFlowModified(old, edited));
        long stage = statementId(old, "Stage"), appr = statementId(old, "Approval");
        JSONArray connectors = edited.getJSONArray("connectors");
        setSourcePort((ConnectorBean) connectors.get(1), "2");
        assertTrue(getModifiedStatements(old, edited).isEmpty());
        ((JSONObject) edited.getJSONArray("statements").get(2)).put("approvers", ids("5"));
        ConnectorBean back = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), new JSONObject(connectors.get(3).toString()).put("id", "1"));
        connectors.put(back);
        assertTrue(isWorkflowFlowModified(old, edited));
        assertEquals(Set.of(appr), getModifiedStatements(old, edited));
        edited.getJSONArray("statements").remove(1);
        assertTrue(getModifiedStatements(old, edited).contains(null));
        assertNotEquals(stage, appr);
    }

    /** The reasons in the workflow's history. */
    static String history(long workflow) throws Exception
    {
        DataObject dobj = DataAccessUtil.getInstance().get("WorkflowHistory", new Criteria(Column.getColumn("WorkflowHistory", "WORKFLOWID"), workflow, 0));
        StringBuilder reasons = new StringBuilder();
        dobj.getRows("WorkflowHistory").forEachRemaining(row -> reasons.append(row.get("DESCRIPTION")).append(';'));
        return reasons.toString();
    }

    @Test
    void job32DeletesReachWorkflows() throws Exception
    {
        long minor = added("change_type", new JSONObject().put("name", "Minor")).getLong("id"), major = added("change_type", new JSONObject().put("name", "Major")).getLong("id");
        long action = added("workflow_action", new JSONObject().put("name", "Tell owner").put("module", new JSONObject().put("name", "change"))).getLong("id");
        TestDB.sql("INSERT INTO UDFFieldDefinition (UDFID, TABLENAME, FIELDNAME, COLUMNNAME) VALUES (32, 'ChangeDetails', 'udf_risk', 'UDF_RISK')");
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "udf_fields.udf_risk").put("condition", "is").put("values", new JSONArray().put("high")));
        JSONObject flow = new JSONObject().put("name", "Flow 32").put("module", new JSONObject().put("name", "change")).put("statements", new JSONArray()
                .put(st("s", "StartEndNode", "is_start_node", true)).put(st("close", "Stage", "stage_id", 8, "statuses", ids(8, 9)))
                .put(st("sw", "Switch", "field", "change_type", "options", ids(minor, major))).put(st("n", "Notification", "action", new JSONObject().put("id", action)))
                .put(st("c", "Condition", "criteria", criteria)).put(st("e", "StartEndNode")))
                .put("connectors", new JSONArray().put(cn("s", null, "close")).put(cn("close", "8", "sw")).put(cn("close", "9", "e")).put(cn("sw", "" + minor, "c"))
                        .put(cn("sw", "" + major, "n")).put(cn("n", null, "c")).put(cn("c", null, "e")));
        JSONObject workflow = added("workflow", flow);
        long id = workflow.getLong("id"), close = statementId(workflow, "Stage"), sw = statementId(workflow, "Switch"), n = statementId(workflow, "Notification");

        ChangeWorkflowUtil.getInstance().handleStatusDelete(8L, "Close", 9L, "Cancelled", true);
        assertEquals("[{\"id\":\"8\"}]", statement(close).getJSONArray("statuses").toString());
        assertFalse(getPartialDataFromCache(id).getBoolean("validated"));
        handleFieldValueDelete("change_type", minor, "Minor", true);
        assertEquals(ids("" + major).toString(), statement(sw).getJSONArray("options").toString());
        handleActionDelete(WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_action", action), true);
        assertNull(statement(n));
        ChangeWorkflowUtil.getInstance().handleStageDelete(8L, "Close stage deleted", false);
        assertNotNull(statement(close));
        ChangeWorkflowUtil.getInstance().handleStageDelete(8L, "Close stage deleted", true);
        assertNull(statement(close));
        assertEquals(4, getWorkflow(id).getJSONArray("statements").length());
        assertEquals(1, getWorkflow(id).getJSONArray("connectors").length());
        ChangeWorkflowUtil.getInstance().handleUDFDelete(32L, "UDF risk deleted");
        assertTrue(history(id).contains("UDF risk deleted"));
    }
}
