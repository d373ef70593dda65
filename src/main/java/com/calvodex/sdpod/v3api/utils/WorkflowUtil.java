/*
 * Provides the shared base for per-module workflow helpers. getInstance maps a module name to a
 * concrete subclass, and the abstract hooks let each module supply its statement rules, stage and
 * status lookups, and delete handling. A workflow is a graph of statement beans joined by
 * connector beans, and attributes of both are stored as key/value rows that the addAttributes
 * methods convert to and from bean JSON. Parsed statement and connector lists, each statement's
 * incoming and outgoing connector lists, and the start and end nodes are cached as transient
 * values on the beans. getStatements(WorkflowBean) must therefore run before the connector-list,
 * next/previous and path helpers are used. The remaining static helpers wrap list, add, update and
 * delete API calls for statements, connectors, workflow instances and executions, and keep
 * workflow history and validity in step when referenced data is deleted.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers are obtained through getInstance, and instance methods use entityName to limit their
 * queries and filters to one module. Static members work across modules.
 */
public abstract class WorkflowUtil 
{
    protected static final Logger LOGGER = Logger.getLogger(WorkflowUtil.class.getName());
    
    /**
     * Set as the convenience operation name on each sub-request built by
     * addAttachNotificationContentSubRequest, where attachNotificationContent does the work.
     */
    public static final String OPERATION_ATTACH_NOTIFICATION_CONTENT = "attach_notification_content";
    
    /**
     * Modules that handleFieldValueDelete visits in turn. A name that getInstance does not
     * recognise yields null there and is skipped.
     */
    public static final List<String> WORKFLOW_MODULES = Arrays.asList("change", "release");
    
    /**
     * Module name this helper serves. deleteStatements, getStatementsWithAttributeReference and
     * filterModuleWorkflowInstances compare statements against it case-insensitively, and
     * getWorkflowInstancePartialDataForEntity uses it as a criteria field prefix.
     * deleteStatementOptions treats a null value as "any module".
     */
    protected final String entityName;
    /**
     * The no-argument constructor leaves entityName null. Subclasses pass their module name
     * through the protected constructor.
     */
    private WorkflowUtil() { entityName = null; }
    protected WorkflowUtil(String entityName) { this.entityName = entityName; }
    
    /**
     * Matches the module name case-insensitively and returns the subclass singleton, so "Change"
     * and "change" give the same helper. Any other name returns null. A null name throws, because
     * equalsIgnoreCase is called on it.
     */
    public static WorkflowUtil getInstance(String entityName)
    {
        if (entityName.equalsIgnoreCase("change")) return ChangeWorkflowUtil.getInstance();
        else if (entityName.equalsIgnoreCase("release")) return ReleaseWorkflowUtil.getInstance();
        return null;
    }

    // Statement attribute functions
    public static final String VALIDATED = "validated";
    /**
     * Statement type names. Every check in this class compares them case-sensitively with the
     * "name" of a statement's type object.
     */
    public static final String STATEMENT_STAGE = "Stage";
    public static final String STATEMENT_SWITCH = "Switch";
    public static final String STATEMENT_NOTIFICATION = "Notification";
    public static final String STATEMENT_CONDITION = "Condition";
    public static final String STATEMENT_APPROVAL = "Approval";
    public static final String STATEMENT_STARTENDNODE = "StartEndNode";
    public static final String STATEMENT_FIELDUPDATE = "FieldUpdate";

    /**
     * Filled on first use by the getters below and reused afterwards. Every caller of the same
     * getter receives the same list instance.
     */
    private static List<Field> statementAttributeFields = null;
    private static List<Field> connectorAttributeFields = null;

    /**
     * Keeps each field of the named entity that is flagged as a dummy column and is neither
     * internal nor a group holder, in the order EntityFields returns the fields. These are the
     * fields that validation and the diff logic treat as statement or connector attributes.
     */
    private static List<Field> getAttributeFields(String entityName) 
    {
        List<Field> attributes = new ArrayList<>();
        for (Field field : EntityFields.getFields(Entity.getByName(entityName)))
            if (field.isDummyColumn() && !field.isInternal() && !field.isGroupHolder()) attributes.add(field);
        return attributes;
    }
    public static List<Field> getStatementAttributeFields() 
    {
        if (statementAttributeFields == null) statementAttributeFields = getAttributeFields("statement");
        return statementAttributeFields;
    }
    public static List<Field> getConnectorAttributeFields() 
    {
        if (connectorAttributeFields == null) connectorAttributeFields = getAttributeFields("connector");
        return connectorAttributeFields;
    }

    /**
     * Loads every stored attribute row for one parent bean and writes each value into the bean
     * through the entity's transformer. transformEntityJSON runs once at the end, after all
     * attribute values are in place, so the transform sees the complete bean.
     */
    public static void addAttributesToJSON(
            EntityBeanObject parentBean,
            APIRequest apiRequest,
            DataObject dobj,
            Entity entity,
            String attributeTable, String parentIdColumn, String keyColumn, String valueColumn
    ) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        // A fresh query selects every row whose parent-id column equals the bean's id. With no
        // rows, the bean gets no attributes but is still transformed.
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable,new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(),QueryConstants.EQUAL));
        for (Iterator<?> rows = saDobj.getRows(attributeTable); rows.hasNext();) {
            Row row = (Row) rows.next();
            String key = (String) row.get(keyColumn);
            // A stored key of isStartNode is renamed to the field name is_start_node so that the
            // field lookup below finds it. isStartNode and isEndNode read the field under that
            // name.
            if ("isStartNode".equals(key)) key = "is_start_node";
            Field field = EntityFields.getFieldByName(entity, key);

            // Keys with no matching field on the entity are skipped without error, so unknown
            // stored keys never reach the JSON.
            if(field != null)
                transformer.putInJSONObject(parentBean, field, row.get(valueColumn), null);
        }
        // apiRequest may be null here, in which case the transform receives null navigation info.
        transformer.transformEntityJSON(parentBean, null, null, apiRequest == null ? null : apiRequest.navigationInfo);
    }
    
    /**
     * Batch form of addAttributesToJSON for a list. One IN query fetches the attribute rows of
     * every bean in the list, and each bean's rows are then picked from that result in memory, so
     * the database is queried once, not once per bean. Every list element must be an
     * EntityBeanObject.
     */
    public static void addAttributesToJSONArray(
            JSONArray list,
            APIRequest apiRequest,
            ListInfo listInfo,
            Entity entity,
            String attributeTable, String parentIdColumn, String keyColumn, String valueColumn
    ) throws Exception {
        Long[] parentIds = new Long[list.length()];
        // Example: a list of statements with ids 11, 12 and 13 gives parentIds [11, 12, 13] and a
        // single query with IN (11, 12, 13).
        for (int i = 0; i < list.length(); i++) parentIds[i] = ((EntityBeanObject) list.get(i)).getId();
        DataObject saDobj = DataAccessUtil.getInstance().get(attributeTable,new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentIds, QueryConstants.IN));
        EntityTransformer transformer = entity.getTransformer();
        for (int i = 0; i < list.length(); i++) 
        {
            EntityBeanObject parentBean = (EntityBeanObject) list.get(i);
            // Filters the already-fetched rows down to this bean's id. This is an in-memory subset
            // of the batch result, with no further query.
            DataObject subSaDobj = saDobj.getDataObject(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), parentBean.getId(),QueryConstants.EQUAL));
            for (Iterator<?> rows = subSaDobj.getRows(attributeTable); rows.hasNext();) {
                Row row = (Row) rows.next();
                String key = (String) row.get(keyColumn);
                if ("isStartNode".equals(key)) key = "is_start_node";
                Field field = EntityFields.getFieldByName(entity, key);
                if(field != null)
                    transformer.putInJSONObject(parentBean, field, row.get(valueColumn), listInfo);
            }
            // Unlike the single-bean form, this dereferences apiRequest directly, so callers must
            // pass a non-null request.
            transformer.transformEntityJSON(parentBean, listInfo, null, apiRequest.navigationInfo);
        }
    }

    // Connector port names
    public static final String DEFAULT_INPUT_PORT = "input";
    public static final String DEFAULT_OUTPUT_PORT = "output";
    public static final String INPUT_PORT_PREFIX = "input_";
    /**
     * Named ports carry these prefixes. getOutgoingConnectorBySourcePort accepts a stored source
     * port equal to either the bare name or OUTPUT_PORT_PREFIX plus the name. For example, name
     * "x" matches both "x" and "output_x".
     */
    public static final String OUTPUT_PORT_PREFIX = "output_";

    /**
     * Writes one attribute row for each attribute the request's current bean carries, for a parent
     * being added. Statements never get rows for derived attributes. Absent, null and empty-array
     * values produce no row. Every stored value is the String.valueOf form of the value.
     */
    public static void addAttributesToDO(DataObject dobj,APIRequest apiRequest,List<Field> attrFields,Entity entity,String attributeTable, String parentIdColumn, String keyColumn, String valueColumn) throws Exception 
    {
        // The parent id is read from the identifier column already present in dobj. The parent row
        // must therefore be in dobj before this runs, or the new rows get whatever getFirstValue
        // yields.
        Object parentId = dobj.getFirstValue(entity.getIdentifierField().getTableName(),entity.getIdentifierField().getColumnName());
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        // For statements, the module helper named by the statement's module lists the derived
        // attribute keys for the statement type. The loop skips those keys so they never get rows
        // of their own.
        if("statement".equals(entity.getName())) 
        {
            StatementBean statement = (StatementBean) parentBean;
            derivedAttributes = (List<String>) getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }
        for (Field field : attrFields) 
        {
            if (derivedAttributes != null && derivedAttributes.contains(field.getName())) continue;
            if(!parentBean.has(field) || parentBean.isNull(field)) continue;
            Object value;

            if("statement".equals(entity.getName())) {
                StatementBean statement = (StatementBean) parentBean;
                // Statement values pass through the module's
                // getUntransformedStatementAttributeValue hook. The base form returns the bean
                // value unchanged, and subclasses may convert the value before it is stored.
                value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
            } else  value = parentBean.get(field);

            // An empty JSON array counts as no value. For example, an empty list attribute leaves
            // no row at all rather than a row holding "[]".
            if(value instanceof JSONArray && ((JSONArray)value).length() == 0) continue;
            Row row = new Row(attributeTable);
            row.set(parentIdColumn, parentId);
            row.set(keyColumn, field.getName());
            // Values are stored as text: a JSONArray or JSONObject becomes its JSON string, and
            // numbers and booleans become their string forms.
            row.set(valueColumn, String.valueOf(value));
            dobj.addRow(row);
        }
    }

    /**
     * Edit counterpart of addAttributesToDO. It merges the parent's stored attribute rows into
     * dobj and then inserts, updates or deletes the row for each attribute present in the request.
     * Attributes absent from the request keep their stored rows untouched, and derived statement
     * attributes are skipped as on add.
     */
    public static void addAttributesToDOForEdit(
            DataObject dobj,
            APIRequest apiRequest,
            List<Field> attrFields,
            Entity entity,
            String attributeTable,
            String parentIdColumn, String idColumn, String keyColumn, String valueColumn
    ) throws Exception {
        Object statementId = dobj.getFirstValue(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        // Existing rows are merged in first so that the per-key lookups below find stored values.
        // Without the merge, every edit would insert a second row instead of updating the first.
        dobj.merge(DataAccessUtil.getInstance().get(attributeTable, new Criteria(Column.getColumn(attributeTable, parentIdColumn), statementId, QueryConstants.EQUAL)));
        EntityBeanObject parentBean = apiRequest.inputData.getCurrentBeanObject();
        List<String> derivedAttributes = null;
        if("statement".equals(entity.getName())) 
        {
            StatementBean statement = (StatementBean) parentBean;
            derivedAttributes = (List<String>) getInstance(statement.getModule().getString("name")).getDerivedAttributeKeys(statement.getType().getString("name"));
        }

        for (Field field : attrFields) 
        {
            if (derivedAttributes != null && derivedAttributes.contains(field.getName())) continue;
            // The criteria matches on the attribute key alone. It is combined with an id filter
            // below when duplicate rows are pruned.
            Criteria crit = new Criteria(Column.getColumn(attributeTable, keyColumn), field.getName(), QueryConstants.EQUAL);
            if(!parentBean.has(field)) continue;
            Object value;
            if("statement".equals(entity.getName())) 
            {
                StatementBean statement = (StatementBean) parentBean;
                value = getInstance(statement.getModule().getString("name")).getUntransformedStatementAttributeValue(field.getName(), statement);
            } 
            else value = parentBean.get(field);
            // Three cases per key. With no stored row, a non-empty value inserts a row. With a
            // stored row, a non-empty value updates it. With a stored row, a null or empty-array
            // value deletes every row for the key.
            Row row = dobj.getRow(attributeTable, crit);
            if(row == null) 
            {
                if(!parentBean.isNull(field) && (!(value instanceof JSONArray) || ((JSONArray)value).length() != 0)) 
                {
                    row = new Row(attributeTable);
                    row.set(parentIdColumn, statementId);
                    row.set(keyColumn, field.getName());
                    row.set(valueColumn, String.valueOf(value));
                    dobj.addRow(row);
                }
            } 
            else 
            {
                if(!parentBean.isNull(field) && (!(value instanceof JSONArray) || ((JSONArray)value).length() != 0)) 
                {
                    // Before the update, other rows with the same key but a different id are
                    // deleted, so the key ends up with exactly one row even if duplicates had been
                    // stored.
                    dobj.deleteRows(attributeTable, crit.and(Column.getColumn(attributeTable, idColumn), row.get(idColumn), QueryConstants.NOT_EQUAL));
                    row.set(valueColumn, String.valueOf(value));
                    dobj.updateRow(row);
                }
                else dobj.deleteRows(attributeTable, crit);
            }
        }
        // Rows stored under the key isStartNode are always dropped on edit. Reads map that key to
        // is_start_node, and the loop above writes the field under that name.
        dobj.deleteRows(attributeTable, new Criteria(Column.getColumn(attributeTable, keyColumn), "isStartNode", QueryConstants.EQUAL));
    }

    /**
     * Per-module statement rules used by validateAndPreprocessStatement: whether a type is known,
     * which keys it allows, derives and requires, and which properties may appear inside
     * JSON-array attribute elements. Nested properties are queried as dotted paths of the form
     * "p.q".
     */
    protected abstract boolean statementTypeExists(String statementType);
    protected abstract Boolean isValidAttribute(String statementType, String attributeKey);
    protected abstract Collection<String> getDerivedAttributeKeys(String statementType);
    protected abstract Collection<String> getMandatoryAttributeKeys(String statementType);
    protected abstract boolean jsonArrayAttributePropertyExists(String statementType, String attributeKey, String property);
    
    /**
     * Name-to-id lookups for stages and statuses, used by updateDynamicDataForDefWorkflow. A null
     * id or an empty array from these lookups leaves the stored text unchanged there.
     */
    public abstract Long getStageId(String stageName) throws Exception;
    public abstract Long getStatusId(String stageName, String statusName) throws Exception;
    public abstract JSONArray getStatusIds(String stageName, String[] statusNames) throws Exception;
    protected abstract String getStageEntityI18NName();
    protected abstract String getStatusEntityI18NName();

    /**
     * No-op hooks in the base class. Subclasses add whole-statement and per-attribute checks,
     * which validateAndPreprocessStatement runs after the generic checks.
     */
    protected void validateStatementForModule(StatementBean statement) throws Exception {}
    protected void validateStatementAttribute(String key, StatementBean statement) throws SDPAPIException {}

    // Statement validation functions
    private void removeDerivedAttributes(StatementBean statement) throws Exception 
    {
        // Derived keys are removed from the input before any check runs, so a client-supplied
        // derived value is neither validated nor stored. Failures are logged and rethrown
        // unchanged.
        try {
            for (String key : getDerivedAttributeKeys(statement.getType().getString("name"))) statement.remove(key);
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while removing derived statement attributes");
            throw ex;
        }
    }

    /**
     * Rejects the first attribute field, in getStatementAttributeFields order, that is present on
     * the statement but not allowed for its type. The error names the field and the type.
     */
    private void checkInvalidAttributeKeys(StatementBean statement) throws Exception 
    {
        try 
        {
            String type = statement.getType().getString("name");
            for (Field field : getStatementAttributeFields())
                if(statement.has(field) && !isValidAttribute(type, field.getName())) 
                {
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidattribute", new Object[]{field.getName(), type},
                            4001, field.getName());
                }
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while checking invalid statement attributes");
            throw ex;
        }
    }

    /**
     * Each mandatory key for the type must be present. Only has(key) is checked, so presence is
     * tested and the value is not inspected.
     */
    private void checkMandatoryAttributes(StatementBean statement) throws Exception
    {
        try 
        {
            String type = statement.getType().getString("name");
            for(String key : getMandatoryAttributeKeys(type)) 
            {
                if(!statement.has(key)) throw new SDPAPIException("sdp.admin.workflow.statement.missingattribute", new Object[]{key, type},
                        4001, key);
            }
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while checking mandatory statement attributes");
            throw ex;
        }
    }

    /**
     * Strips unknown properties from object elements of JSON-array attributes, leaving only those
     * the module declares for the type and attribute. Properties of nested objects are filtered
     * one level deep. Any parse or lookup failure becomes a malformed-attribute error that names
     * the key, plus the property when one is being checked.
     */
    private void removeUnnecessaryJSONArrayAttributeElements(StatementBean statement) throws Exception
    {
        try {
            String type = statement.getType().getString("name");
            for(Field field : getStatementAttributeFields())
            {
                String key = field.getName();
                try
                {
                    // Only fields whose security attribute declares the type "JSONArray" are
                    // filtered. Fields typed "criteria" are left as they are.
                    if(statement.has(field) && field.getSecurityAttr() != null && field.getSecurityAttr().optString("type").equals("JSONArray")
                            && (field.getType() == null || !field.getType().equals("criteria"))) 
                    {
                        Object value = statement.get(field);
                        // The value may already be a parsed array or still be JSON text. Text is
                        // parsed here, and any other type, or text that is not an array, throws
                        // and is reported by the catch below as a malformed value.
                        JSONArray jsonValues = value instanceof JSONArray ? (JSONArray) value : new JSONArray((String) value);
                        for (int j = 0; j < jsonValues.length(); j++) 
                        {
                            // Plain string elements have no properties to filter and are kept as
                            // they are.
                            if(jsonValues.opt(j) instanceof String) continue;
                            JSONObject jsonValue = jsonValues.getJSONObject(j);
                            // Removals are collected first and applied after the key iteration
                            // ends, so the JSONObject's key set is not modified while its iterator
                            // is in use.
                            List<String> propsToRemove = new ArrayList<String>();
                            for (Iterator keys = jsonValue.keys(); keys.hasNext();) 
                            {
                                String property = (String) keys.next();
                                try
                                {
                                    if(!jsonArrayAttributePropertyExists(type, key, property)) 
                                    {
                                        propsToRemove.add(property);
                                        continue;
                                    }
                                    // A property that survives and holds an object has each of its
                                    // sub-keys checked as a dotted path. For example, property p
                                    // holding {"q": 1} is checked as "p.q" and queued for removal
                                    // when unknown.
                                    if(jsonValue.opt(property) instanceof JSONObject) 
                                    {
                                        for (Iterator subKeys = jsonValue.optJSONObject(property).keys(); subKeys.hasNext();) 
                                        {
                                            String subProp = (String) subKeys.next();
                                            if(!jsonArrayAttributePropertyExists(type, key, property + "." + subProp)) 
                                            {
                                                propsToRemove.add(property + "." + subProp);
                                            }
                                        }
                                    }
                                }
                                catch(Exception ex) 
                                {
                                    LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: " + key + "." + property);
                                    throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[]{(key + "." + property), type},
                                            4001, key);
                                }
                            }
                            for(String property : propsToRemove) 
                            {
                                if(property.contains(".")) 
                                {
                                    // Dotted entries are split at the dot, and the second part is
                                    // removed from the nested object named by the first.
                                    String[] strings = property.split("\\.");
                                    jsonValue.optJSONObject(strings[0]).remove(strings[1]);
                                }
                                else jsonValue.remove(property);
                            }
                        }
                        // The filtered array is written back, so an attribute that arrived as text
                        // is a parsed JSONArray on the statement afterwards.
                        statement.put(key, jsonValues);
                    }
                }
                catch(SDPAPIException ex) { throw ex; }
                catch(Exception ex) 
                {
                    // An SDPAPIException from the property loop passes through unchanged via the
                    // catch above. Any other failure for this key is reported as a malformed value
                    // without a property name.
                    LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements: " + key);
                    throw new SDPAPIException("sdp.admin.workflow.statement.malformedattributevalue", new Object[]{key, type},
                            4001, key);
                }
            }
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while unnecessary JSONArray statement attribute elements");
            throw ex;
        }
    }

    /**
     * Validates one statement in a fixed order. Derived keys are removed first, so later checks
     * and the stored result never see them. Unknown and mandatory keys are checked next,
     * JSON-array elements are then filtered, per-attribute hooks and the action checks follow, and
     * the module hook runs last. Success sets the validated flag, and any failure that is not an
     * API exception surfaces as error 4004.
     */
    public final void validateAndPreprocessStatement(StatementBean statement) throws SDPAPIException 
    {
        try {
            // A statement already flagged validated is returned untouched. The flag is set only at
            // the end of a fully successful run.
            if(statement.optBoolean(VALIDATED)) return;
            String type = statement.getType().getString("name");

            // Dynamic attribute removal and validation
            if(statementTypeExists(type)) 
            {
                // The generic key checks run only for statement types the module knows. Unknown
                // types go straight to the per-attribute hooks.
                removeDerivedAttributes(statement);
                checkInvalidAttributeKeys(statement);
                checkMandatoryAttributes(statement);
                removeUnnecessaryJSONArrayAttributeElements(statement);
            }
            // The per-attribute hook runs for every attribute field name, whether or not the
            // statement carries that attribute.
            for(Field attr : getStatementAttributeFields()) validateStatementAttribute(attr.getName(), statement);

            // Action attribute validation
            if(!statement.isNull("action")) 
            {
                // The statement's action reference is used only for its id. The full
                // workflow_action is loaded to compare its module and state. When it is not found,
                // every action check is skipped.
                Long actionId = statement.getEntityBeanObject("action").getId();
                EntityBeanObject action = SDPAPIUtil.getEntityBeanObject("workflow_action", actionId);
                if(action != null) 
                {
                    // The action must belong to the statement's module.
                    // validateAndPreprocessWorkflow copies the workflow's module onto each
                    // statement before calling this method.
                    if(!statement.getModule().getId().equals(action.getEntityBeanObject("module").getId())) 
                    {
                        throw new SDPAPIException(4001, "statement");
                    }
                    // An inactive action is rejected only for Notification and FieldUpdate
                    // statements. Other statement types may reference an inactive action.
                    if(!action.optBoolean("is_active")) 
                    {
                        if(STATEMENT_NOTIFICATION.equals(type)) 
                        {
                            throw new SDPAPIException("sdp.admin.workflow.validation.notificationdisabled", action.optString("name"),
                                    4001, "statement");
                        }
                        else if(STATEMENT_FIELDUPDATE.equals(type)) 
                        {
                            throw new SDPAPIException("sdp.admin.workflow.validation.fieldupdatedisabled", action.optString("name"),
                                    4001, "statement");
                        }
                    }
                    // A FieldUpdate statement also needs its action to have a non-empty
                    // field_update array.
                    if(STATEMENT_FIELDUPDATE.equals(type) && (action.isNull("field_update") || action.optJSONArray("field_update").length() == 0)) 
                    {
                        throw new SDPAPIException("sdp.admin.action.fupdate.nofields", action.optString("name"),
                                4001, "statement");
                    }
                }
            }
            validateStatementForModule(statement);
            // The flag is written into the statement bean, so any later call with the same bean
            // returns at the first check.
            statement.put(VALIDATED, true);
        } 
        catch(SDPAPIException apiex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            // An unexpected exception of any kind is logged and replaced by error 4004. The
            // original exception is not attached.
            throw new SDPAPIException(4004);
        }
    }

    // Connector validation functions
    protected void validateWorkflowForModule(WorkflowBean workflow) throws Exception {}
    /**
     * Connector checks are module-specific. validateAndPreprocessWorkflow calls this for each
     * connector, after all statements have been validated, passing the statement list.
     */
    public abstract void validateAndPreprocessConnector(ConnectorBean connector, List<StatementBean> statements) throws Exception;

    // Workflow validation functions
    private void validateWorkflowPaths(WorkflowBean workflow) throws Exception 
    {
        // Checks the workflow graph: no duplicate connectors, no self-loops except on Stage
        // statements, at least one start-to-end path, every statement reachable from the start,
        // and the end reachable from every statement. It relies on getStatements having built each
        // statement's incoming and outgoing connector lists.
        List<StatementBean> statements = getStatements(workflow);
        StatementBean startNode = getStartNode(workflow), endNode = getEndNode(workflow);

        // Duplicate path and self loop check
        JSONArray connectors = workflow.getJSONArray("connectors");
        // Compares each pair of connectors once, with c2 starting after c1. Two connectors are
        // duplicates when the source statement key, source port, target statement key and target
        // port all match. The cost grows with the square of the connector count.
        for (int c1Index = 0; c1Index < connectors.length(); c1Index++) 
        {
            ConnectorBean c1 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector") , connectors.getJSONObject(c1Index));
            for (int c2Index = c1Index + 1; c2Index < connectors.length(); c2Index++) 
            {
                ConnectorBean c2 = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector") , connectors.getJSONObject(c2Index));
                if(getSourceStatement(c1, statements).getKey().equals(c2.getSourceStatement().getKey()) && getSourcePort(c1).equals(getSourcePort(c2)) &&
                    getTargetStatement(c1, statements).getKey().equals(getTargetStatement(c2, statements).getKey()) && getTargetPort(c1).equals(getTargetPort(c2)))
                {
                    throw new SDPAPIException(4008, "connectors");
                }
            }
            // A connector whose source and target are the same statement is a loop. It is rejected
            // unless that statement is a Stage, which may connect to itself.
            if(getSourceStatement(c1, statements).getKey().equals(getTargetStatement(c1, statements).getKey()) &&
                    !getSourceStatement(c1, statements).getType().getString("name").equals(STATEMENT_STAGE)) 
            {
                throw new SDPAPIException("sdp.admin.workflow.validation.loop", 4001, "connectors");
            }
        }

        // BFS from Start to all nodes
        boolean hasStartToEndPath = false;
        // Breadth-first walk from the start node along outgoing connectors. traversed accumulates
        // every visited statement, and each level's children minus the visited ones become the
        // next frontier, so cycles end the loop. Example with start to A, A to A, and A to end:
        // the frontier goes {A}, then {end}, then {}, and traversed ends as {start, A, end}.
        Set<StatementBean> traversed = new HashSet<>();
        Set<StatementBean> toBeTraversed = new HashSet<>();
        traversed.add(startNode);
        toBeTraversed.addAll(getNextStatements(startNode, statements));
        while(!toBeTraversed.isEmpty()) 
        {
            Set<StatementBean> children = new HashSet<>();
            for(StatementBean statement : toBeTraversed) 
            {
                // Reaching any end-type statement sets the flag. isEndNode counts every
                // StartEndNode statement without a true is_start_node as an end.
                if(isEndNode(statement)) hasStartToEndPath = true;
                children.addAll(getNextStatements(statement, statements));
            }
            traversed.addAll(toBeTraversed);
            children.removeAll(traversed);
            toBeTraversed = children;
        }
        if(!hasStartToEndPath) 
        {
            throw new SDPAPIException("sdp.admin.workflow.validation.nostarttoendpath", 4001);
        }
        // Sizes are compared rather than contents. When the list holds more statements than were
        // visited, at least one is unreachable from the start.
        if(statements.size() > traversed.size()) 
        {
            // All nodes should be reachable from START
            throw new SDPAPIException("sdp.admin.workflow.validation.unreachableflow", 4001);
        }

        // BFS from End to all nodes
        Set<StatementBean> traversedBack = new HashSet<>();
        // Reverse walk from the end node along incoming connectors. Any statement left out of
        // traversedBack has no path to the end, which is reported as a dead end. Example:
        // statements start, A, B and end with start to A, start to B and A to end; B is reached
        // from the start but never from the end, so the check fails.
        Set<StatementBean> toBeTraversedBack = new HashSet<>();
        toBeTraversedBack.add(endNode);
        toBeTraversedBack.addAll(getPrevStatements(endNode, statements));
        while(!toBeTraversedBack.isEmpty()) {
            Set<StatementBean> parents = new HashSet<>();
            for(StatementBean statement : toBeTraversedBack) {
                parents.addAll(getPrevStatements(statement, statements));
            }
            traversedBack.addAll(toBeTraversedBack);
            parents.removeAll(traversedBack);
            toBeTraversedBack = parents;
        }
        if(statements.size() > traversedBack.size()) 
        {
            // No dead ends
            throw new SDPAPIException("sdp.admin.workflow.validation.deadend", 4001);
        }
    }

    /**
     * Validates a whole workflow in a fixed order. Each statement is validated first, after the
     * workflow's module is copied onto it, and then each connector. Next come the checks that
     * start and end nodes exist, with no connector into the start or out of the end, followed by
     * the graph checks and the module hook. Success sets validated on the workflow, and failures
     * that are not API exceptions become error 4004.
     */
    public final void validateAndPreprocessWorkflow(WorkflowBean workflow) throws SDPAPIException 
    {
        try 
        {
            List<StatementBean> statements = getStatements(workflow);
            for (StatementBean statement : statements) 
            {
                // The module is copied onto each statement because the statement checks and the
                // module lookups read statement.getModule().
                statement.put("module", workflow.getEntityBeanObject("module"));
                validateAndPreprocessStatement(statement);
            }

            for (ConnectorBean connector : getConnectors(workflow)) 
            {
                validateAndPreprocessConnector(connector, statements);
            }

            // Start and end node validation
            StatementBean startNode = getStartNode(workflow), endNode = getEndNode(workflow);
            if(startNode == null || endNode == null) 
            {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingstartend", 4001, "statements");
            }
            // The start node must have no incoming connector and the end node no outgoing one.
            // Either kind of connector fails validation here, before the path checks run.
            if(!getIncomingConnectors(startNode).isEmpty() || !getOutgoingConnectors(endNode).isEmpty()) 
            {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingconnector", 4001, "statements");
            }

            // Paths validity check with constraints
            validateWorkflowPaths(workflow); 
            validateWorkflowForModule(workflow);
            workflow.put(VALIDATED, true);
        }
        catch(SDPAPIException apiex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw apiex;
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception while validating workflow.");
            throw new SDPAPIException(4004);
        }
    }

    // Statement transform functions
    public abstract Object getTransformedStatementAttributeValue(String key, StatementBean statement) throws Exception;
    /**
     * The base form returns the stored bean value unchanged. Modules override it to convert a
     * value before addAttributesToDO and addAttributesToDOForEdit write it as an attribute row.
     */
    public Object getUntransformedStatementAttributeValue(String key, StatementBean entityJSON) throws Exception { return entityJSON.get(key); }
    public abstract void getTransformedStatement(StatementBean statement) throws Exception;

    // Connector transform functions
    public String getTransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) { return sourcePort; }
    /**
     * The port mappings are identity in the base class, and subclasses may map port values in
     * either direction. getSourcePort(connector, module) and getTargetPort(connector, module) go
     * through the untransformed variants.
     */
    public String getTransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) { return targetPort; }
    public String getUntransformedConnectorSourcePort(StatementBean sourceStmt, String sourcePort) throws Exception { return sourcePort; }
    public String getUntransformedConnectorTargetPort(StatementBean targetStmt, String targetPort) throws Exception { return targetPort; }

    // Field value delete handlers
    public abstract void handleStageDelete(Long stageId, String reason, boolean isDeleteSuccess) throws Exception;
    public abstract void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleteSuccess) throws Exception;
    /**
     * Sends a deleted field value to each module in WORKFLOW_MODULES in turn. Each module's helper
     * decides which of its statements refer to the value.
     */
    public static void handleFieldValueDelete(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception 
    {
        for (String module : WORKFLOW_MODULES) 
        {
            WorkflowUtil util = getInstance(module);
            if(util != null) util.handleFieldValueDeleteInModule(fieldEntity, valueId, valueName, isDeleteSuccess);
        }
    }
    protected abstract void handleFieldValueDeleteInModule(String fieldEntity, Long valueId, String valueName, boolean isDeleteSuccess) throws Exception;

    // UDF Delete handlers
    public abstract void handleUDFValueDelete(Long udfId, String value, String reason) throws Exception;
    public abstract void handleUDFDelete(Long udfId, String reason) throws Exception;

    // Action delete handler
    public static void handleActionDelete(EntityBeanObject action, boolean isDeleteSuccess) throws Exception 
    {
        // The statements using the action come from the action bean's own "statements" array. When
        // that key is missing, nothing is deleted.
        JSONArray statements = action.optJSONArray("statements");
        if(statements != null) 
        {
            // One localized reason naming the action is built once and reused for each statement
            // deletion and its history entry.
            String reason = SDResourceBundle.getI18nMsg("sdp.workflow.history.description.actiondelete", new Object[]{action.optString("name")});
            for (int i = 0; i < statements.length(); i++) 
            {
                // Each element is cast to EntityBeanObject, so the action's statements array must
                // already hold bean objects rather than plain JSON.
                Long statementId = ((EntityBeanObject) statements.getJSONObject(i)).getId();
                deleteStatement(statementId, reason, isDeleteSuccess);
            }
        }
    }

    // Data utilities
    public abstract EntityBeanObject getStageDetails(Long stageId, boolean withDetails) throws Exception;
    public abstract EntityBeanObject getStageDetailsByInternalName(String internalName, boolean withDetails) throws Exception;
    public abstract EntityBeanObject getStatusDetails(Long statusId, boolean withDetails) throws Exception;
    public abstract EntityBeanObject getRoleDetails(Long roleId) throws Exception;

    /**
     * Finds statement_attribute records whose key equals attr and whose value equals attrValue.
     * Each referenced statement that belongs to this module and has the given type is then
     * deleted. A failure on one statement is logged and the loop moves on to the next.
     */
    protected void deleteStatements(String statementType, String attr, Object attrValue, String reason, boolean isDeleteSuccess) throws Exception 
    {
        // The criteria tree has key == attr at the root, with value == attrValue attached as an
        // AND child.
        JSONObject crit = RuleParser.getCriteriaObject("key", attr, QueryConstants.EQUAL).put(
                            "children", new JSONArray().put(RuleParser.getCriteriaObject("value", attrValue, QueryConstants.EQUAL).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if(attrs != null) 
        {
            for (int i = 0; i < attrs.length(); i++) 
            {
                try 
                {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    if(statement.getModule().getString("name").equalsIgnoreCase(this.entityName) && statement.getType().getString("name").equals(statementType))
                        deleteStatement(statementId, reason, isDeleteSuccess);
                } 
                catch(Exception ex) 
                {
                    LOGGER.log(Level.SEVERE, "Delete " + this.entityName + " module " + statementType + " statement with attribute (" + attr + ":" + attrValue + ") failed: " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes only the first element whose "id" string equals id and reports whether one was
     * found. Elements must be JSON objects with an id, or the lookups throw.
     */
    public boolean removeIdFromJSONArray(JSONArray array, String id) 
    {
        for (int i = 0; i < array.length(); i++) 
        {
            if(array.getJSONObject(i).getString("id").equals(id)) 
            {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one option id from each matching statement's option list. Candidates are attribute
     * records whose optionsAttr text contains optionValue, narrowed to this module, the given
     * type, and statements whose filterAttr equals filterValue. A statement whose list becomes
     * empty is deleted, and any other affected statement is updated.
     */
    protected void deleteStatementOptions(String statementType, String filterAttr, String filterValue, String optionsAttr, String optionValue, String reason, boolean isDeleteSuccess) throws Exception 
    {
        // CONTAINS matches the id as a substring of the stored JSON text, so the candidates may
        // include statements that lack the option. removeIdFromJSONArray does the exact match.
        JSONObject crit = RuleParser.getCriteriaObject("key", optionsAttr, QueryConstants.EQUAL).put(
                "children", new JSONArray().put(RuleParser.getCriteriaObject("value", optionValue, QueryConstants.CONTAINS).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if(attrs != null) 
        {
            for (int i = 0; i < attrs.length(); i++) 
            {
                try 
                {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement = getStatementDetails(statementId);
                    // A null entityName accepts statements from any module.
                    boolean correctModule = entityName == null || statement.getModule().getString("name").equalsIgnoreCase(this.entityName);
                    // filterAttr's stored value is compared with equals against the String
                    // filterValue, so only a stored String with the same text matches.
                    boolean correctStatement = statement.getType().getString("name").equals(statementType) && statement.has(filterAttr) &&
                            statement.opt(filterAttr).equals(filterValue);
                    if(correctModule && correctStatement && statement.has(optionsAttr)) 
                    {
                        boolean removed = removeIdFromJSONArray(statement.optJSONArray(optionsAttr), optionValue);
                        if(removed) 
                        {
                            // Example: statuses [{"id":"5"},{"id":"6"}] with optionValue "5"
                            // leaves one element, so the statement is updated. A list of only
                            // [{"id":"5"}] becomes empty, and the statement is deleted.
                            if(statement.optJSONArray(optionsAttr).length() <= 0) deleteStatement(statement.getId(), reason, isDeleteSuccess);
                            else updateStatementForOptionDelete(statement, reason, isDeleteSuccess);
                        }
                    } 
                } 
                catch(Exception ex) 
                {
                    LOGGER.log(Level.SEVERE, "Delete " + optionsAttr + " " + optionValue + " from " + statementType + "-statements failed : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }
    
    // Workflow/statement helper functions
    public static boolean isStartNode(StatementBean statement) 
    {
        // A start node is a StartEndNode statement whose is_start_node is present and true.
        return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE) && statement.has("is_start_node") && statement.optBoolean("is_start_node");
    }

    public static boolean isEndNode(StatementBean statement) 
    {
        // Any StartEndNode statement that is not a start node is an end node, including one that
        // has no is_start_node at all.
        return statement.getType().getString("name").equals(STATEMENT_STARTENDNODE) && (!statement.has("is_start_node") || !statement.optBoolean("is_start_node"));
    }

    /**
     * Builds statement beans from the workflow's statements array once and caches the list as a
     * transient value. Each bean gets its incoming and outgoing connector lists from the
     * connectors array, and each bean replaces its raw JSON in the array so that later reads of
     * "statements" see the beans. Calls after the first return the cached list and ignore later
     * changes to the array.
     */
    public static List<StatementBean> getStatements(WorkflowBean workflow) throws Exception 
    {
        List<StatementBean> statements = (List<StatementBean>) workflow.getTransientValue("statements");
        if(statements == null) 
        {
            // A saved workflow, one that has an id, whose statements are null is marked as a
            // partial object.
            if(workflow.isNull("statements") && !workflow.isNull("id")) workflow.setPartialObject(true);
            JSONArray statementsJSON = (JSONArray) workflow.opt("statements");
            JSONArray connectorsJSON = workflow.getJSONArray("connectors");
            statements = new ArrayList<>();
            for (int stmtIndex = 0; stmtIndex < statementsJSON.length(); stmtIndex++) 
            {
                JSONObject statementJSON = statementsJSON.getJSONObject(stmtIndex);
                StatementBean statement = createStatement(statementJSON, connectorsJSON);
                statements.add(statement);
                statementsJSON.put(stmtIndex, statement);
            }
            workflow.setTransientValue("statements", statements);
        }
        return statements;
    }

    /**
     * Transient keys on statement beans. createStatement fills them, and getIncomingConnectors,
     * getOutgoingConnectors and the path helpers read them.
     */
    private static final String TRANSIENT_INCOMING_CONNECTORS = "incoming_connectors";
    private static final String TRANSIENT_OUTGOING_CONNECTORS = "outgoing_connectors";

    /**
     * Uses the same caching pattern as getStatements, for connector beans under the transient key
     * "connectors". Each bean also replaces its raw JSON in the connectors array.
     */
    public static List<ConnectorBean> getConnectors(WorkflowBean workflow) throws Exception 
    {
        List<ConnectorBean> connectors = (List<ConnectorBean>) workflow.getTransientValue("connectors");
        if(connectors == null) 
        {
            connectors = new ArrayList<>();
            if(workflow.isNull("connectors")) workflow.setPartialObject(true);
            JSONArray connectorsJSON = workflow.optJSONArray("connectors");
            for (int connIndex = 0; connIndex < connectorsJSON.length(); connIndex++) 
            {
                JSONObject connectorJSON = connectorsJSON.getJSONObject(connIndex);
                ConnectorBean connector = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector") , connectorJSON);
                connectors.add(connector);
                connectorsJSON.put(connIndex, connector);
            }
            workflow.setTransientValue("connectors", connectors);
        }
        return connectors;
    }

    /**
     * Returns the first workflow flagged is_default for the module, or null when there is none.
     * Any lookup failure is logged and reported as error 4004.
     */
    public static WorkflowBean getDefaultWorkflow(Long moduleId) throws SDPAPIException 
    {
        try 
        {
            JSONObject crit = RuleParser.getCriteriaObject("is_default", true, QueryConstants.EQUAL).put(
                            "children", new JSONArray().put(RuleParser.getCriteriaObject("module.id", moduleId, QueryConstants.EQUAL).put("logical_operator", "and")));
            JSONArray workflows = WorkflowSDPODAPIUtil.getList("workflow", crit);
            if(workflows != null && workflows.length() > 0) 
            {
                return (WorkflowBean) EntityBeanObject.getNewBeanObject(Entity.getByName("workflow") , workflows.getJSONObject(0));
            }
            return null;
        } 
        catch(Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Error while getting default workflow");
            throw new SDPAPIException(4004);
        }
    }

    public static WorkflowBean getWorkflow(Long workflowId) throws Exception 
    {
        return (WorkflowBean) SDPAPIUtil.getEntityBeanObject("workflow", workflowId);
    }
    
    /**
     * Builds a small workflow bean holding the id as a string plus name, type and validated, taken
     * from the cached base-details map. An id missing from the map gives a null entry, and the get
     * calls on it then throw.
     */
    public static EntityBeanObject getPartialDataFromCache(Long workflowId) throws Exception 
    {
        EntityBeanObject wfObjectFromCache = getWorkflowBaseDetailsFromCache().get(workflowId);

        EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
        wfObject.putOpt("id", workflowId.toString());
        wfObject.putOpt("name", wfObjectFromCache.get("name"));
        wfObject.putOpt("type", wfObjectFromCache.get("type"));
        wfObject.putOpt("validated", wfObjectFromCache.get("validated"));

        return wfObject;
    }

    /**
     * Returns the map from workflow id to base details stored under the cache key
     * WORKFLOW_BEAN_MAP. On a cache miss it loads every Workflow row and adds the map to the cache
     * with Workflow as its table list.
     */
    public static HashMap<Long, EntityBeanObject> getWorkflowBaseDetailsFromCache() throws Exception 
    {
        HashMap<Long, EntityBeanObject> wfMap = (HashMap<Long, EntityBeanObject>) CacheUtil.getFromCache("WORKFLOW_BEAN_MAP");
        if(null == wfMap) 
        {
            wfMap = new HashMap<Long, EntityBeanObject>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Workflow"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWNAME"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDEFAULT"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISDELETED"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
            selectQuery.addSelectColumn(Column.getColumn("Workflow", "ISVALIDATED"));

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // An empty result still caches an empty map, so the query is not repeated while that
            // entry stays in the cache.
            if(null != dataObject && !dataObject.isEmpty()) 
            {
                Iterator it = dataObject.getRows("Workflow");
                while(it.hasNext()) 
                {
                    Row wfRow = (Row)it.next();
                    EntityBeanObject wfObject = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"));
                    wfObject.putOpt("id", wfRow.get("WORKFLOWID"));
                    wfObject.putOpt("name", wfRow.get("WORKFLOWNAME"));
                    wfObject.putOpt("type", wfRow .get("TYPE"));
                    wfObject.putOpt("is_default",wfRow .get("ISDEFAULT"));
                    // The ISDELETED column is exposed under the bean key "inactive".
                    wfObject.putOpt("inactive",wfRow .get("ISDELETED"));
                    wfObject.putOpt("validated", wfRow .get("ISVALIDATED"));
                    // The module comes from the workflow_module handler's cached partial data
                    // rather than from a join in this query.
                    wfObject.putOpt("module", ((CachedEntityHandler)Entity.getByName("workflow_module").getHandlerInstance()).getPartialData(wfRow.getLong("MODULEID")));
                    wfMap.put((Long)wfRow.get("WORKFLOWID"), wfObject);
                }
            }
            CacheUtil.addToCache("WORKFLOW_BEAN_MAP",wfMap,Collections.singletonList("Workflow"));
        }
        return wfMap;
    }

    /**
     * Invokes the workflow "invalidate" update operation with the reason. Failures are logged and
     * swallowed, so callers such as deleteConnector carry on regardless.
     */
    public static void invalidateWorkflow(Long workflowId, String reason) 
    {
        try 
        {
            JSONObject inputData = new JSONObject().put("reason", reason);
            SDPAPIUtil.invokeAPICall("workflow", workflowId, EntityOperation.UPDATE, inputData, null, "invalidate", false, null, true, null);
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "workflow invalidation falied id:" + workflowId);
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when an old bean exists and the diff touches statements or connectors. A
     * null old bean reports no change.
     */
    public static boolean isWorkflowFlowModified(WorkflowBean oldBean, WorkflowBean newBean) throws Exception 
    {
        if(oldBean != null) 
        {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            return diff.containsKey("statements") || diff.containsKey("connectors");
        }
        return false;
    }

    /**
     * Collects the ids of statements whose behaviour changed between two versions. Deleted
     * statements add a single null marker, retained statements count when their action or any
     * attribute differs, and added or rerouted connectors mark their source statement. Callers
     * must handle the possible null element.
     */
    public static Set<Long> getModifiedStatements(WorkflowBean oldBean, WorkflowBean newBean) throws Exception 
    {
        Set<Long> modifiedStatementIds = new HashSet<>();

        Map<Long, EntityBeanObject> oldStmtIds = getAsMap(oldBean.getJSONArray("statements"));
        Map<Long, EntityBeanObject> newStmtIds = getAsMap(newBean.getJSONArray("statements"));
        
        Set<Long> deletedStmts = new HashSet<>(oldStmtIds.keySet());
        deletedStmts.removeAll(newStmtIds.keySet());
        if(!deletedStmts.isEmpty()) modifiedStatementIds.add(null); // A null entry marks that some statement was deleted
        
        // Only statements present in the old version are compared here. Statements that exist only
        // in the new version are not added by this step.
        Set<Long> retainedStmts = new HashSet<>(oldStmtIds.keySet());
        retainedStmts.removeAll(deletedStmts);
        for (Long id : retainedStmts) 
        {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldStmtIds.get(id), newStmtIds.get(id));
            // Example: if statement 7 keeps its action but its list attribute changes from [a, b]
            // to [b, a], the arrays are compared as sets and 7 is not marked.
            if(diff.containsKey("action") || isStatementAttributesModified((StatementBean)oldStmtIds.get(id), (StatementBean)newStmtIds.get(id))) 
            {
                modifiedStatementIds.add(id);
            }
        }
        
        // Check for connector modification
        Map<Long, EntityBeanObject> oldConnIds = getAsMap(oldBean.getJSONArray("connectors"));
        Map<Long, EntityBeanObject> newConnIds = getAsMap(newBean.getJSONArray("connectors"));
        
        Set<Long> addedConns = new HashSet<>(newConnIds.keySet());
        addedConns.removeAll(oldConnIds.keySet());
        for (Long id : addedConns) 
        {
            ConnectorBean conn = (ConnectorBean) newConnIds.get(id);
            modifiedStatementIds.add(conn.getSourceStatement().getId()); // Mark statement whose output connector is added
        }
        
        // Connectors present in both versions, computed as the new ids minus the added ones.
        Set<Long> retainedConns = new HashSet<>(newConnIds.keySet());
        retainedConns.removeAll(addedConns);
        for (Long id : retainedConns) 
        {
            // Ports on the old and new copies are first passed through each version's module
            // untransformed port mapping, so the diff compares mapped values.
            setSourcePort((ConnectorBean) oldConnIds.get(id), getSourcePort((ConnectorBean) oldConnIds.get(id), getModule(oldBean)));
            setTargetPort((ConnectorBean) oldConnIds.get(id), getTargetPort((ConnectorBean) oldConnIds.get(id), getModule(oldBean)));
            setSourcePort((ConnectorBean) newConnIds.get(id), getSourcePort((ConnectorBean) newConnIds.get(id), getModule(newBean)));
            setTargetPort((ConnectorBean) newConnIds.get(id), getTargetPort((ConnectorBean) newConnIds.get(id), getModule(newBean)));
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldConnIds.get(id), newConnIds.get(id));
            // A change in source or target at either nesting level of keys marks the source
            // statement of the new connector.
            if(diff.containsKey("source") || diff.containsKey("source_statement") || diff.containsKey("source_port")
                    || diff.containsKey("target") || diff.containsKey("target_statement") || diff.containsKey("target_port")) 
            {
                ConnectorBean conn = (ConnectorBean) newConnIds.get(id);
                modifiedStatementIds.add(conn.getSourceStatement().getId()); // Mark statement whose output connector is modified
            }
        }
        
        return modifiedStatementIds;
    }

    // Check if relevant statement attributes are modified
    private static boolean isStatementAttributesModified(StatementBean oldStmt, StatementBean newStmt) 
    {
        // Compares each attribute field in turn. JSON objects are compared by their map form, JSON
        // arrays as unordered sets ignoring order and repeats, and anything else by string form.
        // For example, 5 and "5" count as equal.
        for(Field attr : getStatementAttributeFields()) 
        {
            Object oldValue = oldStmt.opt(attr);
            Object newValue = newStmt.opt(attr);
            if(oldValue == null && newValue == null) continue;
            // A value present on only one side counts as a modification.
            if(oldValue == null || newValue == null) return true;
            boolean modified;
            if(oldValue instanceof JSONObject && newValue instanceof JSONObject) 
            {
                modified = !((JSONObject) oldValue).toMap().equals(((JSONObject) newValue).toMap());
            } 
            else if(oldValue instanceof JSONArray && newValue instanceof JSONArray) 
            {
                modified = !new HashSet<>(((JSONArray) oldValue).toList()).equals(new HashSet<>(((JSONArray) newValue).toList()));
            } 
            else modified = !String.valueOf(oldValue).equals(String.valueOf(newValue));
            if(modified) return true;
        }
        return false;
    }

    /**
     * Indexes array elements by their numeric id and stores a clone of each. Elements must already
     * be EntityBeanObjects, and for a repeated id the last element wins.
     */
    private static Map<Long, EntityBeanObject> getAsMap(JSONArray array) throws Exception 
    {
        Map<Long, EntityBeanObject> ids = new HashMap<>();
        for(int i = 0; i < array.length(); i++)
            ids.put(array.getJSONObject(i).getLong("id"),
                    (EntityBeanObject) ((EntityBeanObject)array.getJSONObject(i)).clone());
        return ids;
    }
    
    /**
     * The base forms return empty collections. Modules override them to report the stages,
     * statuses and fields a workflow uses.
     */
    public List<Long> getStages(WorkflowBean workflow) throws Exception { return new ArrayList<>(); }
    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception { return new ArrayList<>(); }
    public Set<String> getFields(WorkflowBean workflow) throws Exception { return new HashSet<>(); }

    public static EntityBeanObject getApprovalLevelWaitingFor(StatementBean statement) throws Exception {
        JSONArray apprLevels = new JSONArray();
        EntityBeanObject toRet = null;
        for (int i = 0; i < apprLevels.length(); i++) {
            if(statement == null ? apprLevels.getJSONObject(i).getBoolean("pending") : apprLevels.getJSONObject(i).getJSONObject("statement").getLong("id") == statement.getId()) {
                JSONObject apprLevel = apprLevels.getJSONObject(i).getJSONObject("approval_level");
                if(toRet == null || apprLevel.optJSONObject("created_time").optLong("value") > toRet.optJSONObject("created_time").optLong("value")) {
                    toRet = SDPAPIUtil.getEntityBeanObject("approval_level", apprLevel.getLong("id"));
                }
            }
        }
        return toRet;
    }

    /**
     * Linear search by id that returns the first matching statement or null.
     */
    public static StatementBean findCurrentStatement(Long currentStatementId, List<StatementBean> statements) 
    {
        try {
            for (StatementBean statement : statements) if(currentStatementId.equals(statement.getId())) return statement;
        } 
        catch(Exception ex) {} // Just to avoid exception when currentStatementId is null
        return null;
    }

    /**
     * Adds an ADD sub-request under the parent request that creates a workflow instance. The
     * instance input holds the workflow, and the sub-request is attached on the module's
     * workflow-instance field. The workflow must be validated and must belong to the entity's
     * module, or an API error is raised.
     */
    public static void addWorkflowInstanceCreateSubRequest(APIRequest parentRequest, Long workflowId, Long entityId, String entityName) throws Exception 
    {
        WorkflowBean workflow = WorkflowProcessor.getInstance().getWorkflowBean(workflowId);
        if(!workflow.getBoolean(VALIDATED)) 
        {
            throw new SDPAPIException("sdp.admin.workflow.workflownotvalidated", new Object[]{workflow.getString("name")},
                    4001, Arrays.asList("workflow"));
        }
        // entityName must equal the workflow's module name exactly. This is case-sensitive, unlike
        // the case-insensitive match in getInstance.
        if(!entityName.equals(getModule(workflow))) 
        {
            throw new SDPAPIException("sdp.admin.workflow.wrongworkflowmodule", new Object[]{workflow.getString("name")},
                    4001, Arrays.asList("workflow"));
        }
        JSONObject inputJSON = new JSONObject().put("workflow", workflow);
        InputData inputData = new InputData(inputJSON, Entity.getByName("workflow_instance"), null);
        APIRequest subrequest = parentRequest.addSubRequest(getInstance(entityName).getWorkflowInstanceField(), inputData, false);
        subrequest.operation = EntityOperation.ADD;
    }

    /**
     * Field of the module entity on which workflow-instance sub-requests are attached.
     */
    public abstract Field getWorkflowInstanceField();

    /**
     * Fetches only the id and status of the first workflow_instance whose module reference matches
     * the entity. For module "change", the criteria field is "change.id". Returns null when there
     * is none.
     */
    public EntityBeanObject getWorkflowInstancePartialDataForEntity(Long entityId) throws Exception 
    {
        JSONObject crit = RuleParser.getCriteriaObject(this.entityName + ".id", entityId, QueryConstants.EQUAL);
        JSONArray result = WorkflowSDPODAPIUtil.getList("workflow_instance", crit, null, true, new String[]{"id", "status"});
        if(result != null && result.length() > 0) 
        {
            return (EntityBeanObject) result.getJSONObject(0);
        }
        return null;
    }

    public Long getWorkflowInstanceIdForEntity(Long entityId) throws Exception 
    {
        EntityBeanObject wfInst = getWorkflowInstancePartialDataForEntity(entityId);
        return wfInst == null ? null : wfInst.getId();
    }

    /**
     * Looks up a workflow_instance_status by exact name through the default entity handler. Errors
     * are logged and yield null.
     */
    public static EntityBeanObject getWorkflowInstanceStatusDetails(String statusName) 
    {
        try 
        {
            Entity entity = Entity.getByName("workflow_instance_status");
            Rule rule = RuleParser.getRule(RuleParser.getCriteriaObject("name", statusName, QueryConstants.EQUAL));
            return ((DefaultEntityHandler) EntityLocator.getEntityHandler(entity)).searchAndGet(rule);
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Error while getting workflow instance status details for name: " + statusName);
            return null;
        }
    }

    /**
     * Starts its own transaction only when none is active, so the delete joins the caller's
     * transaction when one exists. A FAILED final status is logged and raised as error 4004.
     */
    public static APIResult deleteWorkflowInstance(Long wfInstId) throws Exception 
    {
        boolean beginNewTxn = ResourcesUtil.getInstance().getUserTransaction().getTransaction() == null;
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(wfInstId, EntityOperation.DELETE, "workflow_instance", null, "/workflow_instances", null, beginNewTxn);
        if(result.er.getFinalStatus() == MessageType.FAILED) 
        {
            LOGGER.log(Level.SEVERE, "Error while deleting workflow instance: " + wfInstId);
            throw new SDPAPIException(4004);
        }
        return result;
    }

    /**
     * Fetches at most 1000 executions referencing the connector in a single page. On any status
     * other than SUCCESS the list is empty rather than an error.
     */
    public static List<JSONObject> getExcutionsForConnector(ConnectorBean connector) throws Exception 
    {
        JSONObject listInfo = new JSONObject().put("row_count", 1000).put("search_criteria",
                RuleParser.getCriteriaObject("connector.id", connector.getId(), QueryConstants.EQUAL));
        APIResult getResult  = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "workflow_instance_execution", null, "/workflow_instance_executions", listInfo);
        List<JSONObject> executions = new ArrayList<>();
        if(getResult.er.getFinalStatus().equals(MessageType.SUCCESS)) 
        {
            JSONArray executionsJSON = getResult.er.getResultJSON(EntityOperation.GET).getJSONArray("workflow_instance_executions");
            for (int i = 0; i < executionsJSON.length(); i++) 
            {
                executions.add(executionsJSON.getJSONObject(i));
            }
        }
        return executions;
    }

    /**
     * Returns the id of each workflow_instance matching crit, in list order.
     */
    public static List<Long> filterWorkflowInstances(JSONObject crit) throws Exception 
    {
        JSONArray wfInsts = WorkflowSDPODAPIUtil.getList("workflow_instance", crit);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < wfInsts.length(); i++) 
        {
            ids.add(wfInsts.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    /**
     * Nests crit as an AND child under a root criteria on workflow.module.name equal to this
     * module. crit itself is changed, since logical_operator is set on it.
     */
    public List<Long> filterModuleWorkflowInstances(JSONObject crit) throws Exception 
    {
        JSONObject searchCriteria = RuleParser.getCriteriaObject("workflow.module.name", this.entityName, QueryConstants.EQUAL);
        searchCriteria.put("children", new JSONArray().put(crit.put("logical_operator", "and")));
        return filterWorkflowInstances(searchCriteria);
    }

    /**
     * Saves one execution by its id. A FAILED status is logged with the execution JSON and raised
     * as error 4004.
     */
    public static void updateWorkflowInstaceExecution(JSONObject execution) throws Exception 
    {
        APIResult putResult  = WorkflowSDPODAPIUtil.getAPIResultFormJSON(execution.getLong("id"), EntityOperation.UPDATE, "workflow_instance_execution", execution, "/workflow_instance_executions");
        if(putResult.er.getFinalStatus().equals(MessageType.FAILED)) 
        {
            LOGGER.log(Level.SEVERE, "Error while updating workflow instance execution: " + execution);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Deletes one execution by id. A FAILED status is logged and raised as error 4004.
     */
    public static void deleteWorkflowInstaceExecution(Long executionId) throws Exception 
    {
        APIResult putResult  = WorkflowSDPODAPIUtil.getAPIResultFormJSON(executionId, EntityOperation.DELETE, "workflow_instance_execution", null, "/workflow_instance_executions");
        if(putResult.er.getFinalStatus().equals(MessageType.FAILED)) 
        {
            LOGGER.log(Level.SEVERE, "Error while deleting workflow instance execution: " + executionId);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Per-thread cache of the most recent lookup as {workflowId, moduleName}. A lookup for a
     * different id replaces it.
     */
    private static ThreadLocal<Object[]> workflowModule = new ThreadLocal<>();
    public static String getWorkflowModuleFromThreadLocal(Long workflowId) throws Exception 
    {
        Object[] module = workflowModule.get();
        // A hit requires the same workflow id as the last lookup on this thread. Otherwise the
        // module name is read by joining Workflow to SDPOD_Entity on MODULEID.
        if(module != null && module[0].equals(workflowId)) 
        {
            return (String) module[1];
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("Workflow"));
        query.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        query.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
        query.addSelectColumn(Column.getColumn("SDPOD_Entity", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), workflowId, QueryConstants.EQUAL));
        DataObject wfDO = DataAccessUtil.getInstance().get(query);

        String moduleName = (String) wfDO.getFirstValue("SDPOD_Entity", "NAME");
        workflowModule.set(new Object[]{workflowId, moduleName});
        return moduleName;
    }

    /**
     * Prefers the module embedded in the bean. Otherwise it falls back to the thread-local lookup
     * by workflow id and returns null on any error.
     */
    public static String getModule(WorkflowBean workflow) 
    {
        if(workflow.has("module")) 
        {
            return workflow.getEntityBeanObject("module").getString("name");
        }
        try 
        {
            return getWorkflowModuleFromThreadLocal(workflow.getId());
        }
        catch(Exception ex) { return null; }
    }

    /**
     * Scans criteria entries for one on the given field, optionally with the given value. A null
     * value matches on the field alone. A value matches when it equals an entry value's string
     * form or the "id" of an entry value that parses as a JSON object. Errors on an entry are
     * logged and that entry is skipped.
     */
    protected boolean criteriaHasField(JSONArray criteria, String field, String value) 
    {
        for (int i = 0; i < criteria.length(); i++) 
        {
            try 
            {
                String fieldName = criteria.getJSONObject(i).get("field").toString();
                String udfFieldName = fieldName;
                // For fields starting with "udf", the entry's field name is also compared after
                // dropping the length of "udf_fields." from its front. For example, field "udf_a"
                // matches an entry on "udf_fields.udf_a".
                if(field.startsWith("udf")) udfFieldName = udfFieldName.substring("udf_fields.".length());
                if(field.equals(fieldName) || field.equals(udfFieldName)) 
                {
                    if(value == null) return true;
                    JSONArray values = criteria.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < values.length(); j++) 
                    {
                        if(value.equals(values.opt(j).toString())) return true;
                        JSONObject valObj = null;
                        try 
                        {
                            // A value that is not JSON object text makes the parser throw. That
                            // case is ignored, and only the plain comparison above applies.
                            valObj = new JSONObject(values.optString(j));
                        } catch(JSONException e) {}
                        if(valObj != null && value.equals(valObj.optString("id"))) return true;
                    }
                }
            } 
            catch(Exception e) 
            {
                LOGGER.log(Level.SEVERE, "Exception while checking if criteria has field: " + e);
            }
        }
        return false;
    }

    /**
     * Invalidates each distinct workflow that has a statement of the given type referring to the
     * field value. The set reduces several such statements in one workflow to a single
     * invalidation. An error stops the loop and is only printed.
     */
    protected void invalidateWorkflowForField(String statementType, String fieldName, Long value, String reason) 
    {
        try 
        {
            Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, false, fieldName, value.toString());
            Set<Long> workflows = new HashSet<>();
            for (StatementBean statement : statements) workflows.add(statement.getWorkflow().getId());
            for (Long workflowId : workflows) invalidateWorkflow(workflowId, reason);
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * UDF variant: the UDF id is passed as the field name with isUDF set to true.
     */
    protected void invalidateWorkflowsForUDF(String statementType, Long udfId, String value, String reason) 
    {
        try
        {
            Collection<StatementBean> statements = getStatementsWithFieldReference(statementType, true, udfId.toString(), value);
            Set<Long> workflows = new HashSet<>();
            for (StatementBean statement : statements) workflows.add(statement.getWorkflow().getId());
            for (Long workflowId : workflows) invalidateWorkflow(workflowId, reason);
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the first start node found under the transient key start_node. When none exists
     * nothing is cached, so every call scans the statements again and returns null.
     */
    public static StatementBean getStartNode(WorkflowBean workflow) throws Exception 
    {
        if(workflow.getTransientValue("start_node") == null) 
        {
            for (StatementBean statement : getStatements(workflow)) 
            {
                if(isStartNode(statement)) 
                {
                    workflow.setTransientValue("start_node", statement);
                    break;
                }
            }
        }
        return (StatementBean) workflow.getTransientValue("start_node");
    }

    /**
     * Caches the first end-type statement in list order under end_node. If several exist, only the
     * first is ever returned.
     */
    public static StatementBean getEndNode(WorkflowBean workflow) throws Exception 
    {
        if(workflow.getTransientValue("end_node") == null) 
        {
            for (StatementBean statement : getStatements(workflow)) 
            {
                if(isEndNode(statement)) 
                {
                    workflow.setTransientValue("end_node", statement);
                    break;
                }
            }
        }
        return (StatementBean) workflow.getTransientValue("end_node");
    }

    /**
     * Returns the first connector in the workflow's JSON that has the same source and target
     * statements and ports as c, compared through the module's untransformed ports. Returns null
     * when there is none. A fresh bean is built for each element.
     */
    public static ConnectorBean duplicateConnector(WorkflowBean workflow, ConnectorBean c) throws Exception 
    {
        JSONArray connectorsJSON = workflow.optJSONArray("connectors");
        for (int i = 0; i < connectorsJSON.length(); i++) 
        {
            ConnectorBean connector = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector"), connectorsJSON.getJSONObject(i));
            if(WorkflowUtil.areConnectorsSimilar(connector, c, getModule(workflow))) return connector;
        }
        return null;
    }
        
    /**
     * Handles the attach_notification_content operation for a statement. It finds the
     * NotificationContent row whose type is the template type plus "_" plus the statement id and
     * records that row's id on the statement. For Approval statements the id goes into a
     * notification_content_id attribute row, and for Stage statements into the matching status
     * object of the statuses attribute. Failures become messages in the result instead of
     * exceptions.
     */
    public static APIResult attachNotificationContent(APIRequest apiRequest) throws Exception 
    {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("statement_attribute");
        try 
        {
            Long statementId = apiRequest.navigationInfo.getParentId();
            JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject("statement");
            String statementType = inputData.getJSONObject("type").getString("name");
            // Stage statements need status_id in the input to pick the status. Other types pass no
            // parameter.
            Long statusId = statementType.equals(STATEMENT_STAGE) ? Long.valueOf(inputData.getLong("status_id")) : null;
            // Example: Stage statement 42 with status 7 gives "Status_7_Stage_Statement_42", and
            // Approval statement 42 gives "Approval_Statement_42".
            String notificationType = getNotificationTemplateType(statementType, statusId) + "_" + statementId;

            SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
            sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
            DataObject dobjNot = DataAccessUtil.getInstance().get(sq);
            Long notificationContentId = (Long) dobjNot.getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");

            if (STATEMENT_APPROVAL.equals(statementType)) {
                SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
                Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), statementId, QueryConstants.EQUAL);
                critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "notification_content_id", QueryConstants.EQUAL);
                sqAttr.setCriteria(critAttr);

                DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
                // An existing notification_content_id row is left unchanged. A row is added only
                // when none exists.
                if(dobjAttr.isEmpty()) {
                    Row row = new Row("Statement_Attribute");
                    row.set("ATTRIBUTE_KEY", "notification_content_id");
                    row.set("ATTRIBUTE_VALUE", notificationContentId);
                    row.set("STATEMENTID", statementId);
                    dobjAttr.addRow(row);

                    DataAccessUtil.getInstance().add(dobjAttr);
                }
            } else if (STATEMENT_STAGE.equals(statementType)) {
                SelectQuery sqAttr = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sqAttr.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
                Criteria critAttr = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), statementId, QueryConstants.EQUAL);
                critAttr = critAttr.and(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "statuses", QueryConstants.EQUAL);
                sqAttr.setCriteria(critAttr);

                DataObject dobjAttr = DataAccessUtil.getInstance().get(sqAttr);
                Row row = dobjAttr.getFirstRow("Statement_Attribute");
                // The statuses attribute is stored as JSON array text. Only the first status whose
                // id equals statusId receives the content id, and the whole array is then written
                // back.
                JSONArray statuses = new JSONArray((String)row.get("ATTRIBUTE_VALUE"));
                for (int i = 0; i < statuses.length(); i++) {
                    JSONObject status = statuses.getJSONObject(i);
                    if(statusId.equals(status.getLong("id"))) {
                        status.put("notification_content_id", notificationContentId);
                        break;
                    }
                }
                row.set("ATTRIBUTE_VALUE", statuses.toString());
                dobjAttr.updateRow(row);

                DataAccessUtil.getInstance().update(dobjAttr);
            }
        } catch(Exception ex) {
            em.addFailure(ex);
        } finally { er.addMessages(em); }

        return new APIResult(er);
    }
    
    /**
     * Adds attach_notification_content sub-requests for a saved statement on the statement's
     * notification_template field. An Approval statement gets one sub-request, and a Stage
     * statement gets one per status whose override_notification is true. Other types get none.
     */
    public static void addAttachNotificationContentSubRequest(APIRequest apiRequest) throws Exception 
    {
        JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
        String statementType = inputData.getJSONObject("type").getString("name");
        Long statementId = apiRequest.entityId;
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");

        if(statementType.equals(STATEMENT_APPROVAL)) {
            JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType));
            InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
            APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
            subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
        } else if(statementType.equals(STATEMENT_STAGE)) {
            JSONArray statuses = inputData.optJSONArray("statuses");
            for(int i=0; i<statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                Long statusId = status.getLong("id");
                boolean overrideNotification = status.optBoolean("override_notification");
                if(overrideNotification) {
                    // Each sub-request input carries only the statement type name and the status
                    // id, which is what attachNotificationContent reads.
                    JSONObject inputJSONStmt = new JSONObject().put("type", new JSONObject().put("name", statementType)).put("status_id", statusId);
                    InputData inputDataStmt = new InputData(inputJSONStmt, Entity.getByName("statement"), statementId);
                    APIRequest subrStmt = apiRequest.addSubRequest(fieldNotif, inputDataStmt, true);
                    subrStmt.convenienceOperationName = OPERATION_ATTACH_NOTIFICATION_CONTENT;
                }
            }
        }
    }

    /**
     * Errors are printed and turned into a null result, so callers must handle null.
     */
    public static StatementBean getStatementDetails(Long statementId) 
    {
        try 
        {
            return (StatementBean) SDPAPIUtil.getEntityBeanObject("statement", statementId);
        } 
        catch(Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Handles the statement's connectors first. Each connector's workflow is invalidated, and the
     * connectors are deleted only when isDeleteSuccess is true. The statement itself is deleted,
     * with a history entry on its workflow, only when isDeleteSuccess is true. A failed delete is
     * logged, not thrown.
     */
    public static void deleteStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception 
    {
        deleteConnectorsForStatement(statementId, reason, isDeleteSuccess);
        if(isDeleteSuccess) 
        {
            StatementBean statement = getStatementDetails(statementId);
            WorkflowBean workflow = statement.getWorkflow();
            // History is written before the delete call, while the statement details are still
            // loaded.
            if(workflow != null) addWorkflowHistoryForChildOperation(workflow.getId(), "statement", "statement_delete", reason, statement);
            APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statementId, EntityOperation.DELETE, "statement", null, "/statements", false);
            if(result.er.getFinalStatus().equals(MessageType.FAILED)) LOGGER.log(Level.SEVERE, "statement delete failed. (reason: " + reason + ")");
        }
    }

    /**
     * Returns true when some element's id equals id as a string, or, when id is null or the text
     * "null", when some element has a JSON null id. Since && binds tighter than ||, the test reads
     * (null id and null element id) or (non-null element id and equal text).
     */
    public static boolean jsonArrayHasId(JSONArray array, String id) 
    {
        for (int i = 0; i < array.length(); i++) 
        {
            if((id == null || id.equals("null")) && array.optJSONObject(i).get("id") == JSONObject.NULL || array.optJSONObject(i).get("id") != JSONObject.NULL &&
                    array.getJSONObject(i).optString("id").equals(id)) return true;
        }
        return false;
    }

    /**
     * Saves a statement whose option list shrank. For each option id in the stored version but
     * missing from the new one, the connectors on that port are counted and are either deleted or,
     * when isDeleteSuccess is false, cause the workflow to be invalidated. The statement is then
     * saved as already validated, but only if deletes are allowed or no connector used a removed
     * option.
     */
    public static void updateStatementForOptionDelete(StatementBean statement, String reason, boolean isDeleteSuccess) throws Exception 
    {
        StatementBean oldStmtBean = getStatementDetails(statement.getId());
        String statementType = oldStmtBean.getType().getString("name");
        EntityBeanObject workflow = oldStmtBean.getEntityBeanObject("workflow");
        int connectorsMatched = 0;
        if(workflow != null) 
        {
            String optionsAttr = null;
            // Only Stage and Approval (via statuses) and Switch (via options) have option lists.
            // Any other type skips connector handling.
            switch(statementType) 
            {
                case WorkflowUtil.STATEMENT_STAGE :
                    optionsAttr = "statuses";
                    break;
                case WorkflowUtil.STATEMENT_SWITCH :
                    optionsAttr = "options";
                    break;
                case WorkflowUtil.STATEMENT_APPROVAL :
                    optionsAttr = "statuses";
                    break;
                default:
                    break;
            }
            if(optionsAttr != null) 
            {
                JSONArray oldAttrs = oldStmtBean.optJSONArray(optionsAttr);
                for (int attrIndex = 0; attrIndex < oldAttrs.length(); attrIndex++) 
                {
                    String id = oldAttrs.getJSONObject(attrIndex).getString("id");
                    if(!jsonArrayHasId(statement.getJSONArray(optionsAttr), id))
                        connectorsMatched += WorkflowUtil.deleteConnectorsForPort(statement.getId(), id, reason, isDeleteSuccess);
                }
            }
        }
        // Example: with isDeleteSuccess false and two connectors on a removed option,
        // connectorsMatched is 2 and the statement is not saved. Only the workflow invalidation
        // remains.
        if(isDeleteSuccess || connectorsMatched == 0) 
        {
            statement.put(WorkflowUtil.VALIDATED, true);
            // A new transaction is started only when none is active.
            boolean beginNewTxn = ResourcesUtil.getInstance().getUserTransaction().getTransaction() == null;
            APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(statement.getId(), EntityOperation.UPDATE, "statement", statement, "/statements", false, false, null, null, beginNewTxn);
            if(result.er.getFinalStatus().equals(MessageType.FAILED)) 
                throw new SDPAPIException(4004);
        }
    }

    /**
     * Reads the statement's module name by joining Statement to SDPOD_Entity on MODULEID. Returns
     * null on any error.
     */
    public static String getStatementModule(Long statementId) 
    {
        try 
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Statement"));
            query.addJoin(new Join("Statement", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Statement", "STATEMENTID"));
            query.addSelectColumn(Column.getColumn("Statement", "MODULEID"));
            query.addSelectColumn(Column.getColumn("SDPOD_Entity", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Statement", "STATEMENTID"), statementId, QueryConstants.EQUAL));
            DataObject wfDO = DataAccess.get(query);
            return (String) wfDO.getFirstValue("SDPOD_Entity", "NAME");
        } 
        catch(Exception ex) { return null; }
    }

    /**
     * These beans are built directly from the list API, so unlike those from
     * getStatements(WorkflowBean) they carry no transient connector lists.
     */
    public static List<StatementBean> getWorkflowStatements(Long workflowId) throws Exception 
    {
        return getStatements(RuleParser.getCriteriaObject("workflow.id", workflowId, QueryConstants.EQUAL));
    }

    public static List<StatementBean> getStatements(JSONObject crit) throws Exception 
    {
        List<StatementBean> statements = new ArrayList<>();
        JSONArray statementsJSON = WorkflowSDPODAPIUtil.getList("statement", crit);
        for (int i = 0; i < statementsJSON.length(); i++) 
        {
            statements.add((StatementBean)StatementBean.getNewBeanObject(Entity.getByName("statement") , statementsJSON.getJSONObject(i)));
        }
        return statements;
    }

    /**
     * Collects the statements of this module and type whose attribute key equals key and whose
     * value satisfies condition against value. For example, QueryConstants.CONTAINS gives
     * substring matches. Failures on single statements are logged and skipped.
     */
    protected Collection<StatementBean> getStatementsWithAttributeReference(String statementType, String key, Object value, int condition) throws Exception 
    {
        Collection<StatementBean> statements = new HashSet<>();
        JSONObject crit = RuleParser.getCriteriaObject("key", key, QueryConstants.EQUAL).put(
                    "children", new JSONArray().put(RuleParser.getCriteriaObject("value", value, condition).put("logical_operator", "and")));
        JSONArray attrs = WorkflowSDPODAPIUtil.getList("statement_attribute", crit);
        if(attrs != null) 
        {
            for (int i = 0; i < attrs.length(); i++) 
            {
                try 
                {
                    Long statementId = attrs.getJSONObject(i).getJSONObject("statement").getLong("id");
                    StatementBean statement =  getStatementDetails(statementId);
                    if(statement.getModule().getString("name").equalsIgnoreCase(this.entityName) && statement.getType().getString("name").equals(statementType))
                        statements.add(statement);
                } 
                catch(Exception ex) 
                {
                    LOGGER.log(Level.SEVERE, "Get " + this.entityName + " module " + statementType + " statement with attribute (" + key + ":" + value + ") failed: " + ex);
                    ex.printStackTrace();
                }
            }
        }
        return statements;
    }

    protected abstract Collection<StatementBean> getStatementsWithFieldReference(String statementType, boolean isUDF, String fieldName, String value) throws Exception;

    /**
     * Builds a statement bean and gives it transient incoming and outgoing connector lists. Each
     * connector's target and source statement keys are compared with this statement's key. A
     * connector from a statement to itself lands in both lists. Each call builds its own connector
     * beans from the array, and marks their statement references as partial objects.
     */
    public static StatementBean createStatement(JSONObject inputData, JSONArray connectors) throws Exception 
    {
        StatementBean statement = (StatementBean) EntityBeanObject.getNewBeanObject(Entity.getByName("statement") , inputData);
        statement.setTransientValue(TRANSIENT_INCOMING_CONNECTORS, new ArrayList<>());
        statement.setTransientValue(TRANSIENT_OUTGOING_CONNECTORS, new ArrayList<>());
        for (int connIndex = 0; connIndex < connectors.length(); connIndex++) 
        {
            JSONObject connectorJSON = connectors.getJSONObject(connIndex);
            ConnectorBean connector = (ConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("connector") , connectorJSON);
            if(connector.getTargetStatement() != null) connector.getTargetStatement().setPartialObject(true);
            if(connector.getTargetStatement() != null && connector.getTargetStatement().getKey().equals(statement.getKey())) 
            {
                getIncomingConnectors(statement).add(connector);
            }
            if(connector.getSourceStatement() != null) connector.getSourceStatement().setPartialObject(true);
            if(connector.getSourceStatement() != null && connector.getSourceStatement().getKey().equals(statement.getKey())) 
            {
                getOutgoingConnectors(statement).add(connector);
            }
        }
        return statement;
    }

    public static List<ConnectorBean> getIncomingConnectors(StatementBean statement) 
    {
        return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_INCOMING_CONNECTORS);
    }

    public static List<ConnectorBean> getOutgoingConnectors(StatementBean statement) 
    {
        return (List<ConnectorBean>) statement.getTransientValue(TRANSIENT_OUTGOING_CONNECTORS);
    }

    /**
     * Resolves each outgoing connector's target to the matching bean in allStatements, so the
     * walks in validateWorkflowPaths work on the same bean instances in their sets.
     */
    public static List<StatementBean> getNextStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception 
    {
        List<StatementBean> nextStmts = new ArrayList<>();
        for (ConnectorBean connector : getOutgoingConnectors(statement)) 
        {
            StatementBean nextStmt = getTargetStatement(connector, allStatements);
            nextStmts.add(nextStmt);
        }
        return nextStmts;
    }

    /**
     * Resolves each incoming connector's source to the matching bean in allStatements, in
     * connector order.
     */
    public static List<StatementBean> getPrevStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception 
    {
        List<StatementBean> prevStmts = new ArrayList<>();
        for (ConnectorBean connector : getIncomingConnectors(statement)) 
        {
            StatementBean prevStmt = getSourceStatement(connector, allStatements);
            prevStmts.add(prevStmt);
        }
        return prevStmts;
    }

    /**
     * Finds an outgoing connector for a port name. The stored port may equal the name, or
     * OUTPUT_PORT_PREFIX plus the name, ignoring case, or it may map to the name exactly through
     * the module's untransformed port hook. An error on one connector is logged at INFO and the
     * next connector is tried.
     */
    public static ConnectorBean getOutgoingConnectorBySourcePort(StatementBean statement, String name) 
    {
        for (ConnectorBean connector : getOutgoingConnectors(statement)) 
        {
            try 
            {
                if(getSourcePort(connector).equalsIgnoreCase(name) || getSourcePort(connector).equalsIgnoreCase(OUTPUT_PORT_PREFIX + name)) return connector;
                String port = getInstance(statement.getModule().getString("name")).getUntransformedConnectorSourcePort(statement, getSourcePort(connector));
                if(port != null && port.equals(name)) return connector;
            }
            catch(Exception ex) 
            {
                LOGGER.log(Level.INFO, "{0} exception ({1}) while getting outgoing workflow connector by source port. name: {2} statement id: {3}",
                        new Object[]{ex.getClass(), ex.getMessage(), name, statement.getId()});
            }
        }
        return null;
    }

    /**
     * Maps the connector's source reference to the bean in statements with the same key. No match,
     * a missing source and any error all give null.
     */
    public static StatementBean getSourceStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception 
    {
        try 
        {
            StatementBean source = connector.getSourceStatement();
            for(StatementBean statement : statements) if(statement.getKey().equals(source.getKey())) return statement;
        } 
        catch(Exception ex) {}
        return null;
    }

    /**
     * Maps the connector's target reference to the bean in statements with the same key. No match,
     * a missing target and any error all give null.
     */
    public static StatementBean getTargetStatement(ConnectorBean connector, List<StatementBean> statements) throws Exception 
    {
        try 
        {
            StatementBean target = connector.getTargetStatement();
            for(StatementBean statement : statements) if(statement.getKey().equals(target.getKey())) return statement;
        } 
        catch(Exception ex) {}
        return null;
    }
    
    /**
     * Reads source_port through the connector entity's field definition. A non-null value is cast
     * to String.
     */
    public static String getSourcePort(ConnectorBean connector) throws Exception
    {
        Object sourcePort = connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"));
        return sourcePort == null ? null : (String) sourcePort;
    }
    
    /**
     * Source port after the module's untransformed mapping, as used for comparing connectors in
     * areConnectorsSimilar and getModifiedStatements.
     */
    public static String getSourcePort(ConnectorBean connector, String module) throws Exception
    {
        return WorkflowUtil.getInstance(module).getUntransformedConnectorSourcePort(connector.getSourceStatement() , WorkflowUtil.getSourcePort(connector));
    }
    
    /**
     * A null port is stored as the text "null", while setTargetPort stores the value it is given.
     */
    public static void setSourcePort(ConnectorBean connector, String port) throws Exception
    {
        connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "source_port"), port == null ? "null" : port);
    }
    
    public static String getTargetPort(ConnectorBean connector) throws Exception
    {
        return (String) connector.opt(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"));
    }
    
    public static String getTargetPort(ConnectorBean connector, String module) throws Exception
    {
        return WorkflowUtil.getInstance(module).getUntransformedConnectorTargetPort(connector.getTargetStatement() , WorkflowUtil.getTargetPort(connector));
    }
    
    public static void setTargetPort(ConnectorBean connector, String port) throws Exception
    {
        connector.put(EntityFields.getFieldByName(Entity.getByName("connector"), "target_port"), port);
    }

    /**
     * Two connectors are similar when their source and target statement keys match and their
     * untransformed ports are equal. A missing source or target statement on either connector
     * gives false.
     */
    public static boolean areConnectorsSimilar(ConnectorBean c1, ConnectorBean c2, String module) throws Exception 
    {
        StatementBean srcStmt1 = c1.getSourceStatement();
        StatementBean srcStmt2 = c2.getSourceStatement();
        StatementBean tgtStmt1 = c1.getTargetStatement();
        StatementBean tgtStmt2 = c2.getTargetStatement();
        return srcStmt1 != null && srcStmt2 != null && srcStmt1.getKey().equals(srcStmt2.getKey()) && WorkflowUtil.getSourcePort(c1, module).equals(WorkflowUtil.getSourcePort(c2, module)) &&
                tgtStmt1 != null && tgtStmt2 != null && tgtStmt1.getKey().equals(tgtStmt2.getKey()) && WorkflowUtil.getTargetPort(c1, module).equals(WorkflowUtil.getTargetPort(c2, module));
    }

    public static ConnectorBean getConnectorDetails(Long connectorId) throws Exception 
    {
        return (ConnectorBean) SDPAPIUtil.getEntityBeanObject("connector", connectorId);
    }

    /**
     * Creates and saves a connector between two saved statements, each referenced by id through a
     * temporary statement object. A new transaction is started only when none is active. A result
     * other than SUCCESS is logged with both endpoints and raised as error 4004.
     */
    public static ConnectorBean createNewConnector(StatementBean sourceStmt, String sourcePort, StatementBean targetStmt, String targetPort) throws Exception 
    {
        Entity stmtEntity = Entity.getByName("statement");
        Entity connEntity = Entity.getByName("connector");
        JSONObject inputData = new JSONObject().put("source", new JSONObject().put("source_statement", EntityBeanUtil.getTempObject(stmtEntity, sourceStmt.getId()))
                .put("source_port", sourcePort)).put("target", new JSONObject().put("target_statement", EntityBeanUtil.getTempObject(stmtEntity, targetStmt.getId()))
                .put("target_port", targetPort));
        boolean beginNewTxn = ResourcesUtil.getInstance().getUserTransaction().getTransaction() == null;
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.ADD, connEntity.getName(), inputData, connEntity.getPath(), false, false, null, null, beginNewTxn);
        if(result.er.getFinalStatus() == MessageType.SUCCESS) 
        {
            JSONObject connector = result.er.getResultJSON(EntityOperation.ADD).getJSONObject("connector");
            return (ConnectorBean) EntityBeanObject.getNewBeanObject(connEntity, connector);
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "Error creating workflow connector. " + sourceStmt.getId() + "::" + sourcePort + " -> " + targetStmt.getId() + "::" + targetPort + "\nResult: "
                    + result.er.getResultJSON(EntityOperation.ADD));
            throw new SDPAPIException(4004);
        }
    }

    /**
     * The owning workflow is invalidated first in every case. Only when isDeleteSuccess is true is
     * a history entry written and the connector deleted, with delete failures logged rather than
     * thrown. A connector with no workflow is left as it is.
     */
    public static void deleteConnector(Long connectorId, String reason, boolean isDeleteSuccess) throws Exception 
    {
        ConnectorBean connector = getConnectorDetails(connectorId);
        WorkflowBean workflow = connector.getWorkflow();
        if(workflow != null) 
        {
            invalidateWorkflow(workflow.getId(), reason);
        }
        if(workflow != null && isDeleteSuccess) 
        {
            addWorkflowHistoryForChildOperation(workflow.getId(), "connector", "connector_delete", reason, connector);
            try 
            {
                APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(connectorId, EntityOperation.DELETE, "connector", null, "/connectors", false);
                if(result.er.getFinalStatus().equals(MessageType.FAILED)) LOGGER.log(Level.SEVERE, "Connector delete failed.");
            } 
            catch(Exception ex) { LOGGER.log(Level.SEVERE, "Connector delete failed."); }
        }
    }

    /**
     * A null id returns false without a lookup. Otherwise the connector exists when its handler
     * returns a record for the id.
     */
    public static boolean connectorExists(Long id) throws Exception 
    {
        if(id == null) return false;
        Entity entity = Entity.getByName("connector");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        return handler.get(id) != null;
    }

    /**
     * The criteria matches connectors whose source or target statement is the given one, so links
     * in both directions are handled. A null list raises error 4004. Failures on single connectors
     * are logged and skipped.
     */
    public static void deleteConnectorsForStatement(Long statementId, String reason, boolean isDeleteSuccess) throws Exception 
    {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, QueryConstants.EQUAL).put(
                "children", new JSONArray().put(RuleParser.getCriteriaObject("target_statement.id", statementId, QueryConstants.EQUAL).put("logical_operator", "or")));
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if(connectors != null) 
        {
            for (int i = 0; i < connectors.length(); i++) 
            {
                Long connectorId = connectors.getJSONObject(i).getLong("id");
                try 
                {
                    deleteConnector(connectorId, reason, isDeleteSuccess);
                } 
                catch(Exception ex) 
                {
                    LOGGER.log(Level.SEVERE, "execption while deleting workflow connector", ex);
                }
            }
        } 
        else throw new SDPAPIException(4004);
    }

    /**
     * Finds the connectors attached to one port of a statement. The criteria pairs
     * source_statement.id with source_port by AND, and adds target_statement.id, itself ANDed with
     * target_port, by OR. When any match, they are all deleted, or, when deletes are not allowed,
     * the workflow is invalidated once. Returns the match count, and a null list raises error
     * 4004.
     */
    public static int deleteConnectorsForPort(Long statementId, String portId, String reason, boolean isDeleteSuccess) throws Exception 
    {
        JSONObject crit = RuleParser.getCriteriaObject("source_statement.id", statementId, QueryConstants.EQUAL).put("children", new JSONArray()
                .put(RuleParser.getCriteriaObject("source_port", portId, QueryConstants.EQUAL).put("logical_operator", "and"))
                .put(RuleParser.getCriteriaObject("target_statement.id", statementId, QueryConstants.EQUAL).put("logical_operator", "or").put("children", new JSONArray()
                        .put(RuleParser.getCriteriaObject("target_port", portId, QueryConstants.EQUAL).put("logical_operator", "and")))));
        JSONArray connectors = WorkflowSDPODAPIUtil.getList("connector", crit);
        if(connectors != null) 
        {
            if(connectors.length() > 0) 
            {
                if(isDeleteSuccess) 
                {
                    for (int i = 0; i < connectors.length(); i++) 
                    {
                        Long connectorId = connectors.getJSONObject(i).getLong("id");
                        WorkflowUtil.deleteConnector(connectorId, reason, true);
                    }
                } 
                else 
                {
                    StatementBean statement = getStatementDetails(statementId);
                    WorkflowUtil.invalidateWorkflow(statement.getWorkflow().getId(), reason);
                }
            }
            return connectors.length();
        } 
        else throw new SDPAPIException(4004);
    }

    /**
     * For each execution that records the connector, creates a new connector with the same source
     * and target statements and ports and points the execution at it. Each execution is saved
     * separately, and a null list or a failed update raises error 4004.
     */
    public static void replaceExcutionsWithVirtualConnectors(ConnectorBean connector) throws Exception 
    {
        // Statements are loaded from the connector's workflow, so the endpoints resolve to beans
        // with ids that createNewConnector can reference.
        List<StatementBean> statements = getStatements(connector.getWorkflow());
        JSONObject crit = RuleParser.getCriteriaObject("connector.id", connector.getId(), QueryConstants.EQUAL);
        JSONArray executions = WorkflowSDPODAPIUtil.getList("workflow_instance_execution", crit);
        if(executions != null) 
        {
            for (int i = 0; i < executions.length(); i++) 
            {
                JSONObject execution = executions.getJSONObject(i);
                ConnectorBean newConnector = WorkflowUtil.createNewConnector(WorkflowUtil.getSourceStatement(connector, statements),
                        WorkflowUtil.getSourcePort(connector), WorkflowUtil.getTargetStatement(connector, statements),
                        WorkflowUtil.getTargetPort(connector));
                execution.put("connector", newConnector);
                APIResult putResult = WorkflowSDPODAPIUtil.getAPIResultFormJSON(execution.getLong("id"), EntityOperation.UPDATE, "workflow_instance_execution", execution, "/workflow_instance_executions");
                if(putResult.er.getFinalStatus().equals(MessageType.FAILED)) throw new SDPAPIException(4004);
            }
        } 
        else throw new SDPAPIException(4004);
    }

    /**
     * Regular expressions for workflow notification template types. Each is the base type from
     * getNotificationTemplateType plus "_" and a statement id, for example "Approval_Statement_42"
     * or "Status_7_Stage_Statement_42".
     */
    public static final List<String> NOTIFICATION_TEMPLATE_TYPE_FORMAT = Arrays.asList(
            "Approval_Statement_\\d+",
            "Status_\\d+_Stage_Statement_\\d+"
    );

    public static String getNotificationTemplateType(String statementType) { return getNotificationTemplateType(statementType, null); }
    /**
     * Only Approval and Stage statements have template types, and every other type returns null.
     * For Stage, the parameter is inserted as text: 7 gives "Status_7_Stage_Statement", and null
     * gives "Status_null_Stage_Statement".
     */
    public static String getNotificationTemplateType(String statementType, Long parameter) 
    {
        if(statementType.equals(STATEMENT_APPROVAL)) return "Approval_Statement";
        else if(statementType.equals(STATEMENT_STAGE)) return "Status_" + parameter + "_Stage_Statement";
        return null;
    }

    /**
     * String.matches requires the whole type to match one of the patterns, not just a part of it.
     */
    public static boolean isWorkflowNotificationTemplate(String notificationType) 
    {
        for(String format : NOTIFICATION_TEMPLATE_TYPE_FORMAT) 
        {
            if(notificationType.matches(format)) return true;
        }
        return false;
    }

    /**
     * Takes the text after the last underscore as the statement id. For example,
     * "Status_7_Stage_Statement_42" gives 42. A last token that is not a number throws
     * NumberFormatException.
     */
    public static Long getStatementIdFromNotificationTemplateType(String notificationType) 
    {
        String[] tokens = notificationType.split("_");
        return Long.valueOf(tokens[tokens.length - 1]);
    }

    // Workflow duplication
    public JSONObject getInputDataForDuplicateWorkflow(JSONObject workflow, JSONObject inputJSON) 
    {
        // Removes ids, audit fields and the inactive, default and validated flags so that they are
        // not sent with the copy. The name is taken from copy_workflow.name, and the passed JSON
        // is changed in place and returned.
        for (String field : new String[]{
                "id", "created_time", "created_by", "inactive", "is_default", "validated", "last_updated_time", "last_updated_by"
        }) 
        {
            workflow.remove(field);
        }
        workflow.put("name", inputJSON.getJSONObject("copy_workflow").getString("name"));
        JSONArray statements = workflow.getJSONArray("statements");
        for (int stmtIndex = 0; stmtIndex < statements.length(); stmtIndex++) 
        {
            // Statements lose their id and workflow link, so the add creates them as new
            // statements in the copied workflow.
            statements.getJSONObject(stmtIndex).remove("id");
            statements.getJSONObject(stmtIndex).remove("workflow");
        }
        JSONArray connectors = workflow.getJSONArray("connectors");
        for (int connIndex = 0; connIndex < connectors.length(); connIndex++) 
        {
            connectors.getJSONObject(connIndex).remove("id");
            connectors.getJSONObject(connIndex).remove("workflow");
            // Connector endpoint statement ids are removed as well, so the endpoints no longer
            // refer to the source workflow's saved statements.
            connectors.getJSONObject(connIndex).getJSONObject("source").getJSONObject("source_statement").remove("id");
            connectors.getJSONObject(connIndex).getJSONObject("target").getJSONObject("target_statement").remove("id");
        }
        return workflow;
    }

    /**
     * Returns null in the base class. Modules override it to give a transformed form of a
     * statement attribute for history entries.
     */
    public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception { return null; }

    /**
     * Records a child entity operation in the workflow's history through the workflow handler.
     * Failures are logged and swallowed.
     */
    public static void addWorkflowHistoryForChildOperation(Long workflowId, String childEntityName, String historyOperationName, String description, EntityBeanObject childObj) 
    {
        try 
        {
            ((WFHandler) EntityLocator.getEntityHandler(Entity.getByName("workflow"))).addHistoryForChildOperation(workflowId, Entity.getByName(childEntityName),
                    historyOperationName, description, childObj, null);
        } 
        catch(Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Populating workflow history failed.", ex);
        }
    }

    /**
     * Runs the refresh for the change and release modules.
     */
    public static void updateDynamicDataForDefWorkflow() 
    {
        updateDynamicDataForDefWorkflow(Arrays.asList("change", "release"));
    }

    /**
     * For each module, rewrites name-based stage and status references in stored statement
     * attributes and connector ports into ids, using the module's lookups, and saves the changes.
     * Each module runs in its own try block, so a failure is logged and the next module still
     * runs.
     */
    public static void updateDynamicDataForDefWorkflow(List<String> moduleList) 
    {
        for (Iterator iterator = moduleList.iterator(); iterator.hasNext(); ) 
        {
            String module = iterator.next().toString();
            try 
            {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("Statement_Attribute"));
                sql.addJoin(new Join("Statement_Attribute", "Statement", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, Join.INNER_JOIN));
                sql.addJoin(new Join("Statement", "Workflow", new String[]{"WORKFLOWID"}, new String[]{"WORKFLOWID"}, Join.INNER_JOIN));
                sql.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, Join.INNER_JOIN));
                sql.setCriteria(new Criteria(Column.getColumn("SDPOD_Entity", "NAME"), module, QueryConstants.EQUAL));
                sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "NAME"));
                sql.addSelectColumn(Column.getColumn("Statement_Attribute", "*"));
                DataObject statementAttrDO = DataAccessUtil.getInstance().get(sql);
                // Only stage_id and statuses attributes are read, and only those whose text
                // contains "stage" or "statuses" respectively are changed. Values without that
                // text are skipped, such as values already holding ids.
                Criteria stageStatusCrit = new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), new String[]{"stage_id", "statuses"}, QueryConstants.IN);
                for (Iterator stageStatusIter = statementAttrDO.getRows("Statement_Attribute",stageStatusCrit); stageStatusIter.hasNext();) 
                {
                    Row attrRow = (Row)stageStatusIter.next();
                    String attrKey = attrRow.get("ATTRIBUTE_KEY").toString();
                    String attrValue = attrRow.get("ATTRIBUTE_VALUE").toString();
                    if(attrKey.equals("stage_id") && !attrValue.contains("stage") || attrKey.equals("statuses") && !attrValue.contains("statuses"))
                        continue;
                    if(attrKey.equals("stage_id")) {
                        // Example: {"stage":"S"} becomes the id of stage S as text, such as "12".
                        // An unknown stage leaves the text unchanged, though the row is still
                        // updated.
                        JSONObject attValJSON = new JSONObject(attrValue);
                        String stageName = attValJSON.getString("stage");
                        Long stageId = WorkflowUtil.getInstance(module).getStageId(stageName);
                        if(stageId != null) attrValue = ""+stageId;
                    } else if(attrKey.equals("statuses")) {
                        // A value of the form {"stage": name, "statuses": [names]} becomes the
                        // JSON array returned by getStatusIds. An empty result leaves the text
                        // unchanged. Each status entry must be a string, or the cast throws.
                        JSONObject attValJSON = new JSONObject(attrValue);
                        JSONArray statusJSONArr = attValJSON.getJSONArray("statuses");
                        String stageName = attValJSON.getString("stage");
                        String[] statusArr = new String[statusJSONArr.length()];
                        for (int i = 0; i < statusJSONArr.length(); i++)
                            statusArr[i] = (String)statusJSONArr.get(i);
                        JSONArray filteredStatuses = WorkflowUtil.getInstance(module).getStatusIds(stageName, statusArr);
                        if(filteredStatuses.length() > 0)
                            attrValue = filteredStatuses.toString();
                    }
                    attrRow.set("ATTRIBUTE_VALUE", attrValue);
                    statementAttrDO.updateRow(attrRow);
                }
                // Attribute changes are saved before any connector is read, in a separate update
                // call from the connector changes.
                ResourcesUtil.getInstance().update(statementAttrDO);
                sql = new SelectQueryImpl(Table.getTable("Statement_Connector"));
                sql.addJoin(new Join("Statement_Connector", "Workflow", new String[]{"WORKFLOWID"}, new String[]{"WORKFLOWID"}, Join.INNER_JOIN));
                sql.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, Join.INNER_JOIN));
                sql.setCriteria(new Criteria(Column.getColumn("SDPOD_Entity", "NAME"), module, QueryConstants.EQUAL));
                sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "NAME"));
                sql.addSelectColumn(Column.getColumn("Statement_Connector", "*"));
                DataObject statementConnDO = DataAccessUtil.getInstance().get(sql);
                for (Iterator<Row> connRowIter = statementConnDO.getRows("Statement_Connector"); connRowIter.hasNext();) 
                {
                    Row connRow = connRowIter.next();
                    String sourcePort = connRow.get("SOURCE_PORT").toString();
                    String targetPort = connRow.get("TARGET_PORT").toString();
                    // A port whose text contains "stage" is parsed as {"stage": name, "status":
                    // name} and replaced by that status id when one is found.
                    if(sourcePort.contains("stage")) 
                    {
                        JSONObject attValJSON = new JSONObject(sourcePort);
                        String stageName = attValJSON.getString("stage");
                        String statusName = attValJSON.getString("status");
                        Long statusId = WorkflowUtil.getInstance(module).getStatusId(stageName, statusName);
                        if(statusId != null) sourcePort = String.valueOf(statusId);
                        connRow.set("SOURCE_PORT", sourcePort);
                    }
                    if(targetPort.contains("stage")) {
                        JSONObject attValJSON = new JSONObject(targetPort);
                        String stageName = attValJSON.getString("stage");
                        String statusName = attValJSON.getString("status");
                        Long statusId = WorkflowUtil.getInstance(module).getStatusId(stageName, statusName);
                        if(statusId != null) targetPort = String.valueOf(statusId);
                        connRow.set("TARGET_PORT", targetPort);
                    }
                    // Every connector row is marked updated, even when neither of its ports
                    // changed.
                    statementConnDO.updateRow(connRow);
                }
                ResourcesUtil.getInstance().update(statementConnDO);
            } 
            catch(Exception ex) 
            {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating Stage and Status value in default workflows ", ex);
            }
        }
    }
}
