/*
 * Maps an entity's table to beans through the field declarations. Every read selects all columns
 * and fills each bean with the requested field names. Lookups ask the looked-up entity's handler
 * for partial data, and each list field runs one more query per row on its own table. Writes
 * collect the main row, the list items and any subclass child rows in one DataObject. A single add
 * or update call then persists them. Subclasses override the public operations and addChildRows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets, lists, adds, updates and deletes the rows of an entity's table as beans. A full bean holds
 * every field, lookups as the partial data of the looked-up entity; a listed bean leaves out list
 * fields unless asked for; partial data holds only the plain columns. A lookup may be given by its
 * name instead of its id. Internal fields are read but never written.
 */
public class DefaultEntityHandler
{
    protected final Entity entity;

    public DefaultEntityHandler(Entity entity)
    {
        this.entity = entity;
    }

    /** The full bean, or null when there is no such row. */
    public EntityBeanObject get(Long id) throws Exception
    {
        // names(true, true) makes lookups partial data of other entities and makes each list field
        // run its own query.
        return first(select(idCriteria(id), names(true, true)));
    }

    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        // names(false, false) keeps only plain columns, so no other entity or table is read. This
        // is the read that value uses for every lookup.
        return first(select(idCriteria(id), names(false, false)));
    }

    /** The full bean of the first row the rule matches, or null. */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception
    {
        SelectQuery query = query();
        query.setCriteria(rule.getCriteria(entity, query));
        // Only the id is selected at first, and a second full read follows. The first row in
        // database order wins.
        EntityBeanObject found = first(select(query, List.of("id")));
        return found == null ? null : get(found.getId());
    }

    /**
     * The rows under the navigation's parent that match list_info's search_criteria, sorted on
     * sort_field (sort_order asc or desc); fields_required (plus id) or the operation's list fields
     * choose what each bean holds.
     */
    public JSONObject[] list(JSONObject listInfo, NavigationInfo navigationInfo, String operationName) throws Exception
    {
        JSONObject info = listInfo == null ? new JSONObject() : listInfo;
        SelectQuery query = query();
        Field parent = parentField(navigationInfo);
        // Only the parent's lookup column restricts the rows. The parent's existence is checked
        // only in add.
        Criteria criteria = parent == null ? null : new Criteria(column(parent), navigationInfo.getParentId(), 0);
        if (info.has("search_criteria"))
        {
            Criteria search = RuleParser.getRule(info.getJSONObject("search_criteria")).getCriteria(entity, query);
            // Navigation and search criteria are joined with and, so a row must satisfy both.
            criteria = criteria == null ? search : criteria.and(search);
        }
        query.setCriteria(criteria);
        if (info.has("sort_field"))
        {
            // Any sort_order other than "desc", including a missing one, sorts ascending.
            // sort_field must be a declared field, or field throws 4001.
            query.addSortColumn(new SortColumn(column(field(info.getString("sort_field"))), !"desc".equals(info.optString("sort_order"))));
        }
        // Listed beans hold plain columns and lookups. The operation's list fields are appended,
        // which is how list fields reach a listed bean.
        List<String> names = names(true, false);
        for (Object name : entity.getListOperationFields(operationName))
        {
            names.add((String) name);
        }
        if (info.has("fields_required"))
        {
            // fields_required replaces the whole list, operation fields included. id stays first,
            // so each bean can still be identified.
            names = new ArrayList<>(List.of("id"));
            for (Object name : info.getJSONArray("fields_required"))
            {
                names.add(field((String) name).getName());
            }
        }
        return select(query, names).toArray(new JSONObject[0]);
    }

    /** Adds the bean (under the navigation's parent, which must exist) and gives the full bean. */
    public EntityBeanObject add(EntityBeanObject input, NavigationInfo navigationInfo) throws Exception
    {
        DataObject dobj = new DataObject();
        Row row = new Row(entity.getTableName());
        Field parent = parentField(navigationInfo);
        if (parent != null)
        {
            // The parent is checked through its own handler's partial data, so a cached parent
            // handler answers from its cache. An absent parent fails with 4007 naming the parent
            // entity.
            if (EntityLocator.getEntityHandler(navigationInfo.getParentEntity()).getPartialData(navigationInfo.getParentId()) == null)
            {
                throw new SDPAPIException(4007, navigationInfo.getParentEntity().getName());
            }
            // This is set before write, so an input key for the same lookup field replaces it.
            row.set(parent.getColumnName(), navigationInfo.getParentId());
        }
        dobj.addRow(row);
        // On add, every key present in the input is written, not only the user-given ones.
        write(dobj, row, input, input.keySet());
        addChildRows(dobj, input, true);
        DataAccessUtil.getInstance().add(dobj);
        // The id is read from the same row object after the add, and then the bean is read again
        // in full, so the reply shows the stored values.
        return get(row.getLong(entity.getIdentifierField().getColumnName()));
    }

    /** Writes the keys the user gave (all keys when none were tracked) and gives the full bean. */
    public EntityBeanObject update(Long id, EntityBeanObject input) throws Exception
    {
        // Only the main row is loaded. clearList merges list items into dobj when their keys are
        // written.
        DataObject dobj = DataAccessUtil.getInstance().get(entity.getTableName(), idCriteria(id));
        Row row = dobj.getRow(entity.getTableName());
        if (row == null)
        {
            throw new SDPAPIException(4007, "id");
        }
        // The user-given keys let a partial update leave other columns alone. When none are
        // tracked, every key in the input is written.
        write(dobj, row, input, input.getUserGivenKeys().isEmpty() ? input.keySet() : input.getUserGivenKeys());
        dobj.updateRow(row);
        addChildRows(dobj, input, false);
        DataAccessUtil.getInstance().update(dobj);
        return get(id);
    }

    public void delete(Long id) throws Exception
    {
        DataObject dobj = DataAccessUtil.getInstance().get(entity.getTableName(), idCriteria(id));
        if (dobj.getRow(entity.getTableName()) == null)
        {
            throw new SDPAPIException(4007, "id");
        }
        for (Field field : EntityFields.getFields(entity))
        {
            // Internal list fields keep their rows, in line with the rule that internal fields are
            // never written.
            if (field.isMultiple() && !field.isInternal())
            {
                clearList(dobj, field, id);
            }
        }
        // A null criteria deletes every main-table row in dobj, and dobj holds only the row loaded
        // by id.
        dobj.deleteRows(entity.getTableName(), null);
        DataAccessUtil.getInstance().update(dobj);
    }

    /** Adds to dobj the rows an added (isNew) or updated entity keeps in other tables; none here. */
    protected void addChildRows(DataObject dobj, EntityBeanObject input, boolean isNew) throws Exception
    {
    }

    /** Runs a convenience operation of the entity; this handler knows none. */
    public APIResult invokeOperation(APIRequest apiRequest) throws Exception
    {
        throw new SDPAPIException(4001, apiRequest.convenienceOperationName);
    }

    /**
     * Every name that reaches a query or a write passes through here, so an undeclared key in the
     * input or in list_info fails with 4001.
     */
    private Field field(String name) throws SDPAPIException
    {
        Field field = EntityFields.getFieldByName(entity, name);
        if (field == null)
        {
            throw new SDPAPIException(4001, name);
        }
        return field;
    }

    private Column column(Field field)
    {
        return Column.getColumn(entity.getTableName(), field.getColumnName());
    }

    private Criteria idCriteria(Long id)
    {
        return new Criteria(column(entity.getIdentifierField()), id, 0);
    }

    private SelectQuery query()
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        return query;
    }

    /** The field that looks up the navigation's parent entity, or null without a parent. */
    private Field parentField(NavigationInfo navigationInfo) throws SDPAPIException
    {
        if (navigationInfo == null || navigationInfo.getParentEntity() == null)
        {
            return null;
        }
        for (Field field : EntityFields.getFields(entity))
        {
            // The first non-list field that looks up the parent's entity wins, in map order. A
            // list field with that lookup is skipped because its column lives in another table.
            if (navigationInfo.getParentEntity().getName().equals(field.getLookup()) && !field.isMultiple())
            {
                return field;
            }
        }
        throw new SDPAPIException(4001, navigationInfo.getParentEntity().getName());
    }

    /** The stored fields, without lookups and list fields unless asked for. */
    private List<String> names(boolean lookups, boolean lists)
    {
        List<String> names = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity))
        {
            // For example, names(true, false) keeps plain columns and lookups but no list fields.
            // Dummy fields are never read.
            if (field.isPartialDataField() || (!field.isDummyColumn() && (field.isMultiple() ? lists : lookups)))
            {
                names.add(field.getName());
            }
        }
        return names;
    }

    private static EntityBeanObject first(List<EntityBeanObject> beans)
    {
        return beans.isEmpty() ? null : beans.get(0);
    }

    private List<EntityBeanObject> select(Criteria criteria, List<String> names) throws Exception
    {
        SelectQuery query = query();
        query.setCriteria(criteria);
        return select(query, names);
    }

    private List<EntityBeanObject> select(SelectQuery query, Collection<String> names) throws Exception
    {
        List<EntityBeanObject> beans = new ArrayList<>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(entity.getTableName()); rows.hasNext();)
        {
            Row row = rows.next();
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, null);
            for (String name : names)
            {
                Field field = field(name);
                // A list field is read by the row's id rather than by a column of its own. Every
                // other field reads its column and is converted by value.
                Object value = field.isMultiple() ? readList(field, row.get(entity.getIdentifierField().getColumnName())) : value(field, row.get(field.getColumnName()));
                // A null column leaves its key absent from the bean.
                if (value != null)
                {
                    bean.put(field, value);
                }
            }
            beans.add(bean);
        }
        return beans;
    }

    /** A column's value in a bean: ids as strings, lookups as partial data. */
    private static Object value(Field field, Object value) throws Exception
    {
        if (value == null)
        {
            return null;
        }
        if (field.getLookup() != null)
        {
            // The stored value is cast to Long. The looked-up partial data is null when that row
            // is gone, and the key is then left out.
            return EntityLocator.getEntityHandler(Entity.getByName(field.getLookup())).getPartialData((Long) value);
        }
        // Only the field named id becomes a string; for example, 42L becomes "42".
        return "id".equals(field.getName()) ? value.toString() : value;
    }

    private static JSONArray readList(Field field, Object parentId) throws Exception
    {
        JSONArray items = new JSONArray();
        DataObject dobj = DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), parentId, 0));
        for (Iterator<Row> rows = dobj.getRows(field.getTableName()); rows.hasNext();)
        {
            Row row = rows.next();
            // A list without sub-fields gives one value per item row. For example, a list of
            // lookups gives an array of partial-data objects.
            if (field.getFields().isEmpty())
            {
                items.put(value(field, row.get(field.getColumnName())));
                continue;
            }
            JSONObject item = new JSONObject();
            for (Field subField : field.getFields())
            {
                // putOpt skips null values, so a null sub-column is absent from the item rather
                // than stored as JSON null.
                item.putOpt(subField.getName(), value(subField, row.get(subField.getColumnName())));
            }
            items.put(item);
        }
        return items;
    }

    /** A bean's value as a column value: the id of a lookup (found by name when no id is given), null for JSON null. */
    protected static Object columnValue(Field field, Object value) throws Exception
    {
        if (value == null || value == JSONObject.NULL)
        {
            return null;
        }
        // A lookup given as an object without an id is matched by name on the looked-up entity.
        // For example, {"name":"High"} becomes the id of the first matching row, and no match
        // fails with 4001.
        if (value instanceof JSONObject && !((JSONObject) value).has("id") && field.getLookup() != null)
        {
            Rule rule = RuleParser.getRule(RuleParser.getCriteriaObject("name", ((JSONObject) value).opt("name"), 0));
            EntityBeanObject found = EntityLocator.getEntityHandler(Entity.getByName(field.getLookup())).searchAndGet(rule);
            if (found == null)
            {
                throw new SDPAPIException(4001, field.getName());
            }
            return found.getId();
        }
        if (field.getLookup() != null)
        {
            // Both {"id": ...} and a bare id are accepted, and their text is parsed. "42" and 42
            // both give 42L, and a non-numeric id throws NumberFormatException.
            return Long.valueOf((value instanceof JSONObject ? ((JSONObject) value).get("id") : value).toString());
        }
        return value;
    }

    private void write(DataObject dobj, Row row, EntityBeanObject input, Collection<String> keys) throws Exception
    {
        Object id = row.get(entity.getIdentifierField().getColumnName());
        for (String key : keys)
        {
            Field field = field(key);
            // A group holder's object is spread over its sub-fields' columns in the main row. Only
            // the sub-keys present in the object are written, so the others keep their stored
            // values.
            JSONObject group = field.isGroupHolder() ? input.optJSONObject(key) : null;
            for (Field subField : group == null ? List.<Field>of() : field.getFields())
            {
                if (group.has(subField.getName()))
                {
                    row.set(subField.getColumnName(), columnValue(subField, group.opt(subField.getName())));
                }
            }
            // Because this check comes after the group loop, a dummy group holder still gets its
            // sub-columns written. The identifier is never set from the input.
            if (field.isDummyColumn() || field.isInternal() || field == entity.getIdentifierField())
            {
                continue;
            }
            if (!field.isMultiple())
            {
                row.set(field.getColumnName(), columnValue(field, input.opt(key)));
                continue;
            }
            // A list is replaced, not merged: all stored items are deleted and the given items
            // added. An empty or missing array therefore clears the list.
            clearList(dobj, field, id);
            JSONArray items = input.optJSONArray(key, new JSONArray());
            for (int i = 0; i < items.length(); i++)
            {
                Row itemRow = new Row(field.getTableName());
                itemRow.set(field.getParentColumn(), id);
                if (field.getFields().isEmpty())
                {
                    // An item without sub-fields is a single value, such as a lookup given as an
                    // id or as a name object.
                    itemRow.set(field.getColumnName(), columnValue(field, items.get(i)));
                }
                for (Field subField : field.getFields())
                {
                    // Each item of an object list must be a JSON object, or getJSONObject throws.
                    // A missing sub-key writes null.
                    itemRow.set(subField.getColumnName(), columnValue(subField, items.getJSONObject(i).opt(subField.getName())));
                }
                dobj.addRow(itemRow);
            }
        }
    }

    /** Loads the stored items of a list field into dobj and marks them deleted. */
    private static void clearList(DataObject dobj, Field field, Object parentId) throws Exception
    {
        // The items are merged into dobj and deleted there, so the same add or update call that
        // saves the rest of dobj persists their removal.
        Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), parentId, 0);
        dobj.merge(DataAccessUtil.getInstance().get(field.getTableName(), criteria));
        dobj.deleteRows(field.getTableName(), criteria);
    }
}
