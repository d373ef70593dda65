/*
 * Supplies the change module's answers to the WorkflowUtil base class. These cover which statement
 * types and attributes exist and which are mandatory, how stage and status references resolve
 * through ChangeUtil, and how connector ports translate between stored and shown forms. Before
 * storage, validation checks Stage statements against real stages and connectors against their
 * source's options; on reading, statements get their stage details back. The handle methods react
 * to deleted stages, statuses, lookup values and UDFs by removing or invalidating the statements
 * that refer to them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow rules of the change module, stages and statuses through ChangeUtil. A Stage statement
 * names a stage (stage_id) and the statuses of that stage it may end in; a Switch picks one of its
 * options by a field's value; a Condition holds criteria; an Approval ends in one of its statuses.
 * A connector leaves its source on a port named by one of those options ("output" otherwise), shown
 * as output_<id>, and enters its target on "input" (input_<id> for a named port).
 */
public class ChangeWorkflowUtil extends WorkflowUtil
{
    /**
     * The single instance. Its entity name "change" is used in i18n keys and to find the module's
     * fields.
     */
    private static final ChangeWorkflowUtil INSTANCE = new ChangeWorkflowUtil("change");

    /**
     * The allowed attribute keys for each statement type; the map's key set also defines which
     * statement types exist. Map.of builds immutable maps, so these tables cannot change at run
     * time.
     */
    private static final Map<String, List<String>> ATTRIBUTES = Map.of(
            STATEMENT_STAGE, List.of("stage_id", "statuses", "stage"),
            STATEMENT_SWITCH, List.of("field", "options"),
            STATEMENT_CONDITION, List.of("criteria"),
            STATEMENT_APPROVAL, List.of("statuses", "approvers", "notification_content_id"),
            STATEMENT_NOTIFICATION, List.of(),
            STATEMENT_FIELDUPDATE, List.of(),
            STATEMENT_STARTENDNODE, List.of("is_start_node"));
    /**
     * Types absent from this map, such as the start and end node, have no mandatory attributes,
     * because lookups go through getOrDefault.
     */
    private static final Map<String, List<String>> MANDATORY = Map.of(
            STATEMENT_STAGE, List.of("stage_id", "statuses"),
            STATEMENT_SWITCH, List.of("field", "options"),
            STATEMENT_CONDITION, List.of("criteria"),
            STATEMENT_APPROVAL, List.of("statuses"),
            STATEMENT_NOTIFICATION, List.of("action"),
            STATEMENT_FIELDUPDATE, List.of("action"));
    /** The properties of the items of JSON-array attributes; "a.b" is property b of object a. */
    private static final Map<String, List<String>> ITEM_PROPERTIES = Map.of(
            "statuses", List.of("id", "override_notification", "notification_content_id"),
            "options", List.of("id", "name"),
            "approvers", List.of("id", "user", "user.id", "role", "role.id"));

    protected ChangeWorkflowUtil(String entityName)
    {
        super(entityName);
    }

    public static ChangeWorkflowUtil getInstance()
    {
        return INSTANCE;
    }

    protected boolean statementTypeExists(String statementType)
    {
        return ATTRIBUTES.containsKey(statementType);
    }

    /**
     * The type must already have passed statementTypeExists: for an unknown type ATTRIBUTES.get
     * gives null, and the contains call then throws a NullPointerException.
     */
    protected Boolean isValidAttribute(String statementType, String attributeKey)
    {
        return ATTRIBUTES.get(statementType).contains(attributeKey);
    }

    /** The stage of a Stage statement is derived from its stage_id. */
    protected Collection<String> getDerivedAttributeKeys(String statementType)
    {
        return STATEMENT_STAGE.equals(statementType) ? List.of("stage") : List.of();
    }

    protected Collection<String> getMandatoryAttributeKeys(String statementType)
    {
        return MANDATORY.getOrDefault(statementType, List.of());
    }

    /**
     * Item properties are keyed by attribute only and statementType is not consulted, so
     * "statuses" allows the same properties on Stage and Approval statements.
     */
    protected boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String property)
    {
        return ITEM_PROPERTIES.getOrDefault(attributeKey, List.of()).contains(property);
    }

    public Long getStageId(String stageName) throws Exception
    {
        return ChangeUtil.getStageId(stageName);
    }

    public Long getStatusId(String stageName, String statusName) throws Exception
    {
        return ChangeUtil.getStatusId(stageName, statusName);
    }

    public JSONArray getStatusIds(String stageName, String[] statusNames) throws Exception
    {
        return ChangeUtil.getStatusIds(stageName, statusNames);
    }

    /**
     * ChangeUtil receives the negation of withDetails; getStageDetailsByInternalName and
     * getStatusDetails pass their flag the same way.
     */
    public EntityBeanObject getStageDetails(Long stageId, boolean withDetails) throws Exception
    {
        return ChangeUtil.getStageDetails(stageId, !withDetails);
    }

    public EntityBeanObject getStageDetailsByInternalName(String internalName, boolean withDetails) throws Exception
    {
        return ChangeUtil.getStageDetails(internalName, !withDetails);
    }

    public EntityBeanObject getStatusDetails(Long statusId, boolean withDetails) throws Exception
    {
        return ChangeUtil.getStatusDetails(statusId, !withDetails);
    }

    /**
     * Role details always call ChangeUtil with true.
     */
    public EntityBeanObject getRoleDetails(Long roleId) throws Exception
    {
        return ChangeUtil.getChangeRoleDetails(roleId, true);
    }

    /**
     * The key is built from the entity name, giving "sdp.workflow.change.stage" for this instance.
     */
    protected String getStageEntityI18NName()
    {
        return SDResourceBundle.getI18nMsg("sdp.workflow." + entityName + ".stage");
    }

    protected String getStatusEntityI18NName()
    {
        return SDResourceBundle.getI18nMsg("sdp.workflow." + entityName + ".status");
    }

    public Field getWorkflowInstanceField()
    {
        return EntityFields.getFieldByName(Entity.getByName(entityName), "workflow_instance");
    }

    /** A Stage statement names a stage that exists, and each of its statuses belongs to that stage. */
    protected void validateStatementForModule(StatementBean statement) throws Exception
    {
        // Only Stage statements carry the references checked here; other types return at once.
        if (!STATEMENT_STAGE.equals(statement.getType().getString("name")))
        {
            return;
        }
        // stage_id is read through toString before parsing, so it may arrive as a number or as
        // text. The stage is fetched with withDetails false.
        EntityBeanObject stage = getStageDetails(Long.valueOf(statement.get("stage_id").toString()), false);
        if (stage == null)
        {
            throw new SDPAPIException(4001, "stage_id");
        }
        JSONArray statuses = statement.getJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++)
        {
            // Each status is fetched with withDetails true and its stage compared by id. For
            // stage_id 5, a status whose stage has id 5 passes, while one under stage 6 fails with
            // 4001 on statuses.
            EntityBeanObject status = getStatusDetails(Long.valueOf(statuses.getJSONObject(i).get("id").toString()), true);
            if (status == null || !stage.getId().equals(status.getEntityBeanObject("stage").getId()))
            {
                throw new SDPAPIException(4001, "statuses");
            }
        }
    }

    private static String getOptionsAttribute(StatementBean statement)
    {
        String type = statement.getType().getString("name");
        // Switch ports are named by its options, and Stage and Approval ports by their statuses.
        // For any other type null is returned, and then any port is accepted.
        return STATEMENT_SWITCH.equals(type) ? "options" : STATEMENT_STAGE.equals(type) || STATEMENT_APPROVAL.equals(type) ? "statuses" : null;
    }

    /**
     * Both ends must be statements of the workflow, and a source with options must be left on one
     * of them. Ports are stored untransformed, the default ports when none is given.
     */
    public void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception
    {
        StatementBean source = getSourceStatement(connector, statements);
        StatementBean target = getTargetStatement(connector, statements);
        if (source == null || target == null)
        {
            throw new SDPAPIException(4001, "connectors");
        }
        // The port is untransformed first, so "output_12" and "12" both check as 12. A missing
        // port becomes DEFAULT_OUTPUT_PORT, which a source with options must then list as an id.
        String sourcePort = getUntransformedConnectorSourcePort(source, getSourcePort(connector));
        String options = getOptionsAttribute(source);
        if (options != null && !jsonArrayHasId(source.getJSONArray(options), sourcePort))
        {
            throw new SDPAPIException(4001, "connectors");
        }
        // The connector is rewritten in place, so the stored ports hold the untransformed names.
        setSourcePort(connector, sourcePort);
        setTargetPort(connector, getUntransformedConnectorTargetPort(target, getTargetPort(connector)));
    }

    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort)
    {
        // Null, the default port and names that already carry the prefix pass through unchanged,
        // so applying this twice gives the same result; "12" becomes OUTPUT_PORT_PREFIX + "12".
        return sourcePort == null || sourcePort.equals(DEFAULT_OUTPUT_PORT) || sourcePort.startsWith(OUTPUT_PORT_PREFIX) ? sourcePort : OUTPUT_PORT_PREFIX + sourcePort;
    }

    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort)
    {
        return targetPort == null || targetPort.equals(DEFAULT_INPUT_PORT) || targetPort.startsWith(INPUT_PORT_PREFIX) ? targetPort : INPUT_PORT_PREFIX + targetPort;
    }

    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort)
    {
        // Reverses the source transform, except that null becomes the default port:
        // OUTPUT_PORT_PREFIX + "12" gives "12", and a plain "12" stays "12".
        return sourcePort == null ? DEFAULT_OUTPUT_PORT : sourcePort.startsWith(OUTPUT_PORT_PREFIX) ? sourcePort.substring(OUTPUT_PORT_PREFIX.length()) : sourcePort;
    }

    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort)
    {
        // Same rule for the input side, with the input prefix and default.
        return targetPort == null ? DEFAULT_INPUT_PORT : targetPort.startsWith(INPUT_PORT_PREFIX) ? targetPort.substring(INPUT_PORT_PREFIX.length()) : targetPort;
    }

    /** The stage of a Stage statement is its stage's partial data; other attributes are as stored. */
    public Object getTransformedStatementAttributeValue(String key, StatementBean statement) throws Exception
    {
        // The stage is looked up afresh from stage_id with withDetails false. Every other key
        // comes from opt, so an absent key gives null.
        return "stage".equals(key) ? getStageDetails(Long.valueOf(statement.get("stage_id").toString()), false) : statement.opt(key);
    }

    /** The ids of statuses and options are stored as text. */
    public Object getUntransformedStatementAttributeValue(String key, StatementBean statement) throws Exception
    {
        // Unlike the transform, get needs the key to be present and throws a JSONException
        // otherwise.
        Object value = statement.get(key);
        if (value instanceof JSONArray && ("statuses".equals(key) || "options".equals(key)))
        {
            // The array is copied through its text, so the statement's own array keeps its
            // original ids; {"id":7} comes out as {"id":"7"}.
            JSONArray items = new JSONArray(value.toString());
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                item.put("id", item.get("id").toString());
            }
            return items;
        }
        return value;
    }

    public void getTransformedStatement(StatementBean statement) throws Exception
    {
        // Changes the statement in place and returns nothing; Stage statements without a stage_id
        // are left as they are.
        if (STATEMENT_STAGE.equals(statement.getType().getString("name")) && statement.has("stage_id"))
        {
            statement.put("stage", getTransformedStatementAttributeValue("stage", statement));
        }
    }

    /** The Stage statements of the stage are deleted (or, when the stage stays, their workflows invalidated). */
    public void handleStageDelete(Long stageId, String reason, boolean isDeleteSuccess) throws Exception
    {
        // The stage id is matched as text against the stored stage_id values.
        deleteStatements(STATEMENT_STAGE, "stage_id", stageId.toString(), reason, isDeleteSuccess);
    }

    /** The status is taken out of the Stage statements of its stage. */
    public void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception
    {
        // The reason names the status entity and the pair "stage / status"; a stage "Review" and a
        // status "Open" give "Review / Open".
        String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.valuedelete", getStatusEntityI18NName(), stageName + " / " + statusName);
        deleteStatementOptions(STATEMENT_STAGE, "stage_id", stageId.toString(), "statuses", statusId.toString(), reason, isDeleteSuccess);
    }

    /**
     * For each field of the module that looks up fieldEntity: the value is taken out of the options
     * of Switch statements on the field, and workflows whose Condition criteria name it are
     * invalidated.
     */
    protected void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception
    {
        // Every field of the change entity is scanned, so a value used by several lookup fields is
        // removed and invalidated once for each of them.
        for (Field field : EntityFields.getFields(Entity.getByName(entityName)))
        {
            if (fieldEntity.equals(field.getLookup()))
            {
                String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.valuedelete", field.getName(), valueName);
                deleteStatementOptions(STATEMENT_SWITCH, "field", field.getName(), "options", valueId.toString(), reason, isDeleteSuccess);
                // Switch options are matched by the value id as text, while Conditions get the
                // Long id.
                invalidateWorkflowForField(STATEMENT_CONDITION, field.getName(), valueId, reason);
            }
        }
    }

    public void handleUDFValueDelete(Long udfId, String value, String reason) throws Exception
    {
        // A UDF's Switch field is named "udf_fields." followed by its FIELDNAME. Conditions are
        // invalidated before the option is taken out, and the delete is always passed as
        // successful.
        invalidateWorkflowsForUDF(STATEMENT_CONDITION, udfId, value, reason);
        deleteStatementOptions(STATEMENT_SWITCH, "field", "udf_fields." + getUDFName(udfId), "options", value, reason, true);
    }

    public void handleUDFDelete(Long udfId, String reason) throws Exception
    {
        // A null value invalidates every Condition that names the UDF, whatever value it compares.
        invalidateWorkflowsForUDF(STATEMENT_CONDITION, udfId, null, reason);
        deleteStatements(STATEMENT_SWITCH, "field", "udf_fields." + getUDFName(udfId), reason, true);
    }

    /** Statements whose criteria name the field (for a UDF, fieldName is its id) and, when given, the value. */
    protected Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String fieldName, String value) throws Exception
    {
        // For a UDF the id text is parsed and the UDF's FIELDNAME looked up; text that is not a
        // number throws NumberFormatException.
        String field = isUDF ? getUDFName(Long.valueOf(fieldName)) : fieldName;
        Collection<StatementBean> statements = new ArrayList<>();
        // Comparator 12 is "contains" in RuleParser's codes, a coarse text match on the criteria
        // attribute. criteriaHasField then keeps only statements whose criteria really use the
        // field and, when one is given, the value.
        for (StatementBean statement : getStatementsWithAttributeReference(statementType, "criteria", field, 12))
        {
            if (criteriaHasField(statement.optJSONArray("criteria"), field, value))
            {
                statements.add(statement);
            }
        }
        return statements;
    }

    private static String getUDFName(Long udfId) throws Exception
    {
        // Comparator 0 is equality; the FIELDNAME of the first matching row is returned.
        Criteria criteria = new Criteria(Column.getColumn("UDFFieldDefinition", "UDFID"), udfId, 0);
        return (String) DataAccessUtil.getInstance().get("UDFFieldDefinition", criteria).getFirstValue("UDFFieldDefinition", "FIELDNAME");
    }
}
