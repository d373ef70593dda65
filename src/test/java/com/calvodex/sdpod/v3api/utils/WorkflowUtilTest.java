/*
 * Builds change and release workflows as JSON through v3 ADD and checks how WorkflowUtil validates
 * them, stores and reads statement attributes, finds instances and executions, detects edits,
 * reacts to deleted stages, statuses, values and actions, attaches notification content and
 * resolves names in the default workflows. st and cn build statements and connectors that refer to
 * each other by key, and changeFlow gives a valid four-statement base that tests extend. refusal
 * submits a flow and returns the status code with the first message, which msg matches for 4001
 * errors. Statement positions 0 to 3 (start, stage, approval, end) are what statementId relies on.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.WorkflowUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Change and release workflows built, read, edited and trimmed through the v3 layer. */
class WorkflowUtilTest
{
    static final EntityOperation ADD = EntityOperation.ADD, UPDATE = EntityOperation.UPDATE;
    /**
     * Module reference put into every statement built by st.
     */
    static final JSONObject CHANGE = new JSONObject().put("name", "change");

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
    }

    static JSONObject call(Long id, EntityOperation operation, String entity, JSONObject input)
    {
        // The API path is taken from the entity, so callers give only the entity name.
        return WorkflowSDPODAPIUtil.getAPIResultFormJSON(id, operation, entity, input, Entity.getByName(entity).getPath(), null).er.getResultJSON(operation);
    }

    static JSONObject added(String entity, JSONObject input)
    {
        JSONObject result = call(null, ADD, entity, input);
        assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
        return result.getJSONObject(entity);
    }

    static String refusal(JSONObject flow)
    {
        JSONObject status = call(null, ADD, "workflow", flow).getJSONObject("response_status");
        // Gives "code message", for example 4001 followed by the first message text.
        return status.getInt("status_code") + " " + status.getJSONArray("messages").getJSONObject(0).getString("message");
    }

    static String msg(String key)
    {
        // The expected refusal for a validation error: code 4001 and the localized text for the
        // key.
        return "4001 " + SDResourceBundle.getI18nMsg(key);
    }

    /** A statement: key, type, then attribute names and values. */
    static JSONObject st(String key, String type, Object... attributes)
    {
        JSONObject statement = new JSONObject().put("key", key).put("type", new JSONObject().put("name", type)).put("module", CHANGE);
        // Attributes come in name-value pairs, so an even count is needed.
        for (int i = 0; i < attributes.length; i += 2)
        {
            statement.put((String) attributes[i], attributes[i + 1]);
        }
        return statement;
    }

    static JSONArray ids(Object... ids)
    {
        JSONArray items = new JSONArray();
        for (Object id : ids)
        {
            items.put(new JSONObject().put("id", id));
        }
        return items;
    }

    static JSONObject cn(String from, Object port, String to)
    {
        // putOpt drops source_port when the port is null, and any other port is turned into text,
        // so a numeric id 7 becomes "7".
        return new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", from)).putOpt("source_port", port == null ? null : port.toString()))
                .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", to)));
    }

    static JSONObject flow(String module, JSONArray statements, JSONArray connectors)
    {
        return new JSONObject().put("name", "Flow").put("module", new JSONObject().put("name", module)).put("statements", statements).put("connectors", connectors);
    }

    /** start -> Planning stage -> approval -> end, a rejection going back to the stage; more statements and connectors added. */
    static JSONObject changeFlow(JSONObject... more)
    {
        // The Stage statement is for stage 2 with status 2, and the Approval statement has the
        // ports approved and rejected.
        JSONArray statements = new JSONArray().put(st("start", "StartEndNode", "is_start_node", true)).put(st("stage", "Stage", "stage_id", "2", "statuses", ids(2)))
                .put(st("appr", "Approval", "statuses", ids("approved", "rejected"))).put(st("end", "StartEndNode"));
        // The stage leaves through port output_2, and a rejection leads back to the stage.
        JSONArray connectors = new JSONArray().put(cn("start", null, "stage")).put(cn("stage", "output_2", "appr")).put(cn("appr", "approved", "end")).put(cn("appr", "rejected", "stage"));
        for (JSONObject item : more)
        {
            (item.has("type") ? statements : connectors).put(item);
        }
        return flow("change", statements, connectors);
    }

    static long statementId(JSONObject workflow, int index)
    {
        return workflow.getJSONArray("statements").getJSONObject(index).getLong("id");
    }

    @Test
    void buildsAndValidatesWorkflows() throws Exception
    {
        JSONObject change = added("workflow", changeFlow());
        assertTrue(change.getBoolean("validated"));
        // The stored connector keeps the port as output_2.
        assertEquals("output_2", change.getJSONArray("connectors").getJSONObject(1).getJSONObject("source").getString("source_port"));
        // The release stage uses a numeric port 3, and its stage is read back as Deployment.
        JSONObject release = added("workflow", flow("release", new JSONArray().put(st("s", "StartEndNode", "is_start_node", true)).put(st("dev", "Stage", "stage_id", 3, "statuses", ids(3)))
                .put(st("e", "StartEndNode")), new JSONArray().put(cn("s", null, "dev")).put(cn("dev", 3, "e"))));
        assertEquals("Deployment", release.getJSONArray("statements").getJSONObject(1).getJSONObject("stage").getString("name"));
        JSONObject condition = st("c", "Condition", "criteria", new JSONArray());
        // A rejected port that points back at its own approval is refused as a loop.
        assertEquals(msg("sdp.admin.workflow.validation.loop"), refusal(changeFlow(cn("appr", "rejected", "appr"))));
        // A Condition reached from start but with no way out is refused as a dead end.
        assertEquals(msg("sdp.admin.workflow.validation.deadend"), refusal(changeFlow(condition, cn("start", null, "c"))));
        // A Condition with a way out but nothing leading to it is refused as unreachable.
        assertEquals(msg("sdp.admin.workflow.validation.unreachableflow"), refusal(changeFlow(condition, cn("c", null, "end"))));
        JSONObject flow = changeFlow();
        // With the start flag cleared there is no start node, which gives the missingstartend
        // error.
        flow.getJSONArray("statements").getJSONObject(0).put("is_start_node", false);
        assertEquals(msg("sdp.admin.workflow.validation.missingstartend"), refusal(flow));
        // Stage statements may not carry options.
        assertEquals("4001 The attribute options is not allowed in a Stage statement", refusal(changeFlow(st("s2", "Stage", "stage_id", 2, "statuses", ids(2), "options", ids(1)))));
    }

    @Test
    void statementAttributesAreWrittenReconciledAndRead() throws Exception
    {
        JSONObject flow = added("workflow", changeFlow());
        long stage = statementId(flow, 1), appr = statementId(flow, 2);
        // The stage's attribute rows are sorted by key: two rows, the first keyed stage_id, and
        // the second holding the statuses with the id stored as text "2".
        JSONArray rows = WorkflowSDPODAPIUtil.getList("statement_attribute", RuleParser.getCriteriaObject("statement.id", stage, 0), "key", true);
        assertEquals("2 stage_id [{\"id\":\"2\"}]", rows.length() + " " + rows.getJSONObject(0).get("key") + " " + rows.getJSONObject(1).get("value"));
        // Keys unknown to approvers, x and y, are stripped on save, leaving id and user.id.
        JSONArray approvers = new JSONArray("[{\"id\":\"3\",\"x\":1,\"user\":{\"id\":1,\"y\":2}}]");
        JSONObject edited = call(appr, UPDATE, "statement", new JSONObject().put("approvers", approvers)).getJSONObject("statement");
        assertEquals("[{\"id\":\"3\",\"user\":{\"id\":1}}]", edited.getJSONArray("approvers").toString());
        // Attributes not in the update, such as the statuses, stay as they were.
        assertEquals(2, edited.getJSONArray("statuses").length());
        // An empty approvers array removes the attribute.
        edited = call(appr, UPDATE, "statement", new JSONObject().put("approvers", new JSONArray())).getJSONObject("statement");
        assertFalse(edited.has("approvers"));
        // The stage is derived from stage_id, so the supplied stage value is dropped, and stage 8
        // reads back as Close.
        edited = call(stage, UPDATE, "statement", new JSONObject().put("stage_id", 8).put("statuses", ids(8, 9)).put("stage", "derived, so dropped")).getJSONObject("statement");
        assertEquals("Close", edited.getJSONObject("stage").getString("name"));
        StatementBean listed = findCurrentStatement(stage, getWorkflowStatements(flow.getLong("id")));
        // stage_id is stored as text "8".
        assertEquals("8 [{\"id\":\"8\"},{\"id\":\"9\"}]", listed.getString("stage_id") + " " + listed.getJSONArray("statuses"));
    }

    @Test
    void looksUpWorkflowsInstancesAndExecutions() throws Exception
    {
        long id = added("workflow", changeFlow()).getLong("id");
        // Module id 2 resolves to the release default workflow.
        assertEquals("Default Release Workflow", getDefaultWorkflow(2L).getString("name"));
        WorkflowBean workflow = getWorkflow(id);
        assertEquals("change change", getModule(workflow) + " " + getWorkflowModuleFromThreadLocal(id));
        // The cached partial data holds the validated flag as true.
        assertEquals(Boolean.TRUE, getPartialDataFromCache(id).get("validated"));
        StatementBean appr = findCurrentStatement(statementId(workflow, 2), getStatements(workflow));
        assertEquals("change", getStatementModule(appr.getId()));
        ConnectorBean approved = getOutgoingConnectorBySourcePort(appr, "approved");
        // The target of the approved connector is the very object that getEndNode returns.
        assertSame(getEndNode(workflow), getTargetStatement(approved, getStatements(workflow)));

        APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("change"), new JSONObject().put("title", "Upgrade")), null, true, ADD);
        // A workflow instance sub-request is attached so that adding the change also creates an
        // instance of workflow id.
        addWorkflowInstanceCreateSubRequest(request, id, null, "change");
        long change = ((EntityBeanObject) WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(Entity.getByName("change"), request).er.getData()).getId();
        Long instance = ChangeWorkflowUtil.getInstance().getWorkflowInstanceIdForEntity(change);
        assertEquals(List.of(instance), ChangeWorkflowUtil.getInstance().filterModuleWorkflowInstances(RuleParser.getCriteriaObject("workflow.id", id, 0)));
        assertEquals(2L, getWorkflowInstanceStatusDetails("Completed").getId());
        // Records one execution on the approved connector.
        long execution = added("workflow_instance_execution", new JSONObject().put("workflow_instance", new JSONObject().put("id", instance)).put("connector", approved)).getLong("id");
        assertEquals(1, getExcutionsForConnector(approved).size());
        // The execution is moved to a new virtual connector that exists in its own right, so
        // approved has no executions left.
        replaceExcutionsWithVirtualConnectors(approved);
        long virtual = WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_instance_execution", execution).getEntityBeanObject("connector").getId();
        assertTrue(connectorExists(virtual) && virtual != approved.getId() && getExcutionsForConnector(approved).isEmpty());
        deleteWorkflowInstaceExecution(execution);
        // Once the instance is deleted, the change maps to no instance.
        deleteWorkflowInstance(instance);
        assertNull(ChangeWorkflowUtil.getInstance().getWorkflowInstanceIdForEntity(change));
    }

    @Test
    void detectsModifiedStatements() throws Exception
    {
        WorkflowBean old = WorkflowProcessor.getInstance().getWorkflowBean(added("workflow", changeFlow()).getLong("id"));
        // The clone is edited and compared with the original. Resetting port output_2 to "2"
        // changes no statement.
        WorkflowBean edited = (WorkflowBean) old.clone();
        JSONArray connectors = edited.getJSONArray("connectors");
        assertFalse(isWorkflowFlowModified(old, edited));
        setSourcePort((ConnectorBean) connectors.get(1), "2");
        assertTrue(getModifiedStatements(old, edited).isEmpty());
        // Changing the stage's statuses and adding a copy of the rejected connector with id "1"
        // reports the stage and the approval as modified.
        edited.getJSONArray("statements").getJSONObject(1).put("statuses", ids("2", "4"));
        connectors.put(EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), new JSONObject(connectors.get(3).toString()).put("id", "1")));
        assertTrue(isWorkflowFlowModified(old, edited));
        assertEquals(Set.of(statementId(old, 1), statementId(old, 2)), getModifiedStatements(old, edited));
        // Removing the end statement makes the result contain null.
        edited.getJSONArray("statements").remove(3);
        assertTrue(getModifiedStatements(old, edited).contains(null));
    }

    @Test
    void deletesReachWorkflows() throws Exception
    {
        long minor = added("change_type", new JSONObject().put("name", "Minor")).getLong("id"), major = added("change_type", new JSONObject().put("name", "Major")).getLong("id");
        long hold = added("change_status", new JSONObject().put("name", "On Hold").put("stage", new JSONObject().put("id", 7))).getLong("id");
        long action = added("workflow_action", new JSONObject().put("name", "Tell owner").put("module", CHANGE)).getLong("id");
        TestDB.sql("INSERT INTO UDFFieldDefinition (UDFID, TABLENAME, FIELDNAME, COLUMNNAME) VALUES (32, 'ChangeDetails', 'udf_risk', 'UDF_RISK')");
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "udf_fields.udf_risk").put("condition", "is").put("values", new JSONArray().put("high")));
        JSONObject workflow = added("workflow", flow("change", new JSONArray().put(st("s", "StartEndNode", "is_start_node", true)).put(st("review", "Stage", "stage_id", 7, "statuses", ids(7, hold)))
                .put(st("sw", "Switch", "field", "change_type", "options", ids(minor, major))).put(st("n", "Notification", "action", new JSONObject().put("id", action)))
                .put(st("c", "Condition", "criteria", criteria)).put(st("e", "StartEndNode")), new JSONArray().put(cn("s", null, "review")).put(cn("review", 7, "sw"))
                .put(cn("review", hold, "e")).put(cn("sw", minor, "c")).put(cn("sw", major, "n")).put(cn("n", null, "c")).put(cn("c", null, "e"))));
        // Statement positions: 1 is review, 2 is the switch, 3 is the notification.
        long id = workflow.getLong("id"), review = statementId(workflow, 1), sw = statementId(workflow, 2);

        // Deleting the UDF used by the Condition marks the workflow as no longer validated.
        ChangeWorkflowUtil.getInstance().handleUDFDelete(32L, "UDF risk deleted");
        assertFalse(getPartialDataFromCache(id).getBoolean("validated"));
        // Deleting the On Hold status removes it from the review statuses, leaving only 7.
        ChangeWorkflowUtil.getInstance().handleStatusDelete(7L, "Review", hold, "On Hold", true);
        assertEquals(ids("7").toString(), getStatementDetails(review).getJSONArray("statuses").toString());
        // Deleting the Minor value leaves only Major among the switch options.
        handleFieldValueDelete("change_type", minor, "Minor", true);
        assertEquals(ids("" + major).toString(), getStatementDetails(sw).getJSONArray("options").toString());
        // Deleting the action removes the Notification statement.
        handleActionDelete(WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_action", action), true);
        assertNull(getStatementDetails(statementId(workflow, 3)));
        // With the last argument false the stage statement stays; with true it is removed.
        ChangeWorkflowUtil.getInstance().handleStageDelete(7L, "Review stage deleted", false);
        assertNotNull(getStatementDetails(review));
        ChangeWorkflowUtil.getInstance().handleStageDelete(7L, "Review stage deleted", true);
        assertNull(getStatementDetails(review));
        // After these deletes, 4 statements and 1 connector remain.
        assertEquals("4 1", getWorkflow(id).getJSONArray("statements").length() + " " + getWorkflow(id).getJSONArray("connectors").length());
    }

    @Test
    void attachesNotificationContent() throws Exception
    {
        JSONObject flow = added("workflow", changeFlow());
        long stage = statementId(flow, 1), appr = statementId(flow, 2);
        // Content rows are keyed by template type plus the statement id; the stage one is for
        // status 2.
        TestDB.sql("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT) VALUES (331, ?, 'Approve'), (332, ?, 'Planning')",
                "Approval_Statement_" + appr, getNotificationTemplateType(STATEMENT_STAGE, 2L) + "_" + stage);
        // An empty update is enough to pick up the content id, which reads back as the text "331".
        call(appr, UPDATE, "statement", new JSONObject());
        assertEquals("331", getStatementDetails(appr).getString("notification_content_id"));
        // A status marked override_notification gets its content id as the number 332.
        call(stage, UPDATE, "statement", new JSONObject().put("statuses", new JSONArray().put(new JSONObject().put("id", 2).put("override_notification", true))));
        assertEquals(332, getStatementDetails(stage).getJSONArray("statuses").getJSONObject(0).getInt("notification_content_id"));
    }

    @Test
    void turnsDefaultWorkflowNamesIntoIds() throws Exception
    {
        // Writes stage, status and port names into the default workflows' rows, which
        // updateDynamicDataForDefWorkflow then turns into ids.
        TestDB.sql("UPDATE Statement_Attribute SET ATTRIBUTE_VALUE = '{\"stage\":\"Submission\"}' WHERE ATTRIBUTEID IN (2, 8); UPDATE Statement_Attribute SET ATTRIBUTE_VALUE = "
                + "'{\"stage\":\"Submission\",\"statuses\":[\"Requested\"]}' WHERE ATTRIBUTEID = 3; UPDATE Statement_Connector SET SOURCE_PORT = '{\"stage\":\"Submission\",\"status\":\"Requested\"}' WHERE CONNECTORID IN (2, 5)");
        updateDynamicDataForDefWorkflow();
        WorkflowBean change = getWorkflow(1L), release = getWorkflow(2L);
        StatementBean submission = getStatements(change).get(1);
        // Submission resolves to stage 1 and Requested to status 1.
        assertEquals("1 [{\"id\":\"1\"}]", submission.getString("stage_id") + " " + submission.getJSONArray("statuses"));
        assertEquals(ids("8", "9").toString(), getStatements(change).get(2).getJSONArray("statuses").toString());
        // The change port becomes output_1, while the release port stays 1.
        assertEquals("output_1 1", getSourcePort(getConnectors(change).get(1)) + " " + getSourcePort(getConnectors(release).get(1), "release"));
        assertTrue(isStartNode(getStartNode(change)));
        ChangeWorkflowUtil.getInstance().validateAndPreprocessWorkflow(change);
        ReleaseWorkflowUtil.getInstance().validateAndPreprocessWorkflow(release);
        // A second run after validation keeps the ids already written.
        updateDynamicDataForDefWorkflow();
        assertEquals("1", getStatementDetails(submission.getId()).getString("stage_id"));
    }

    @Test
    void pathAndStatementRules() throws Exception
    {
        // A second approved connector to end is refused with 4008.
        assertTrue(refusal(changeFlow(cn("appr", "approved", "end"))).startsWith("4008"));
        // A connector from end back to start gives the missingconnector error.
        assertEquals(msg("sdp.admin.workflow.validation.missingconnector"), refusal(changeFlow(cn("end", null, "start"))));
        // Port 9 is not a status of stage 2 and is refused; the message names connectors.
        assertEquals("4001 Status 4001 on connectors", refusal(changeFlow(cn("stage", "9", "end"))));
        // Stage 2 listing status 8 is refused with a message naming statuses.
        assertEquals("4001 Status 4001 on statuses", refusal(changeFlow(st("s2", "Stage", "stage_id", 2, "statuses", ids(8)))));
        // A stage looping back to itself through port 2 is accepted, unlike the approval loop
        // above.
        assertTrue(added("workflow", changeFlow(cn("stage", "2", "stage"))).getBoolean("validated"));
        long off = added("workflow_action", new JSONObject().put("name", "Off").put("is_active", false).put("module", CHANGE)).getLong("id");
        // An inactive action is refused, and the message names it.
        assertEquals("4001 The notification Off is disabled", refusal(changeFlow(st("n", "Notification", "action", new JSONObject().put("id", off)))));
    }

    @Test
    void portAndNotificationTypeRules() throws Exception
    {
        WorkflowUtil change = getInstance("CHANGE");
        // Source "12" becomes output_12 while "output" is left as is, and target "12" becomes
        // input_12. Reversing gives 12 back, and a null target becomes input.
        assertEquals("output_12 output input_12 12 12 input", String.join(" ", change.getTransformedConnectorSourcePort(null, "12"), change.getTransformedConnectorSourcePort(null, "output"),
                change.getTransformedConnectorTargetPort(null, "12"), change.getUntransformedConnectorSourcePort(null, "output_12"), change.getUntransformedConnectorTargetPort(null, "12"),
                change.getUntransformedConnectorTargetPort(null, null)));
        // An unknown module gives no instance.
        assertNull(getInstance("problem"));
        // A Switch has no template type, so the result is null.
        assertEquals("Approval_Statement Status_12_Stage_Statement null", getNotificationTemplateType(STATEMENT_APPROVAL) + " " + getNotificationTemplateType(STATEMENT_STAGE, 12L) + " "
                + getNotificationTemplateType(STATEMENT_SWITCH));
        assertTrue(isWorkflowNotificationTemplate("Status_12_Stage_Statement_345") && isWorkflowNotificationTemplate("Approval_Statement_7"));
        // A template type needs a trailing statement id and, for stages, a numeric status id.
        assertFalse(isWorkflowNotificationTemplate("Approval_Statement_") || isWorkflowNotificationTemplate("Status_x_Stage_Statement_1"));
        assertEquals(345L, getStatementIdFromNotificationTemplateType("Status_12_Stage_Statement_345"));
    }
}
