/*
 * Converts criteria JSON into query Criteria in two steps. The public methods build, combine and
 * validate the JSON. getCriteria then resolves each level's dotted field path to a table and
 * column, adds inner joins for the lookups on the path to the caller's query, and folds child
 * criteria into one Criteria. The comparator code and the condition name are tied together by
 * position in one list.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search criteria JSON: {"field", "condition", "value", "children": [...]}. Each child carries a
 * "logical_operator" (and / or) and is joined to what comes before it, left to right. A field may
 * be a dotted path through lookups ("module.name"). Conditions take the comparator codes of the
 * query layer: "is" (also "eq") 0, "is not" 1, "like" 2, "greater than" 5, "lesser than" 7, "in" 8,
 * "not in" 9, "contains" 12.
 */
public class RuleParser
{
    /**
     * A condition's position in the list is its comparator code. The null entries leave codes 3,
     * 4, 6, 10 and 11 without a name, and since optString never yields null, no condition ever
     * matches them.
     */
    private static final List<String> CONDITIONS = Arrays.asList("is", "is not", "like", null, null, "greater than", null, "lesser than", "in", "not in", null, null, "contains");

    public static JSONObject getCriteriaObject(String field, Object value, int comparator)
    {
        // Turns a comparator code back into its condition name by position, so 8 gives "in". The
        // code must index a named slot. A null value is stored as JSONObject.NULL so the key stays
        // present.
        return new JSONObject().put("field", field).put("condition", CONDITIONS.get(comparator)).put("value", value == null ? JSONObject.NULL : value);
    }

    /** A copy of first with second added as its last child, joined by the operator (any case, spaces trimmed). */
    public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator)
    {
        // Both inputs are copied through their JSON text, so neither is changed; an absent
        // children array starts empty.
        JSONObject combined = new JSONObject(first.toString());
        JSONArray children = combined.optJSONArray("children", new JSONArray());
        children.put(new JSONObject(second.toString()).put("logical_operator", logicalOperator.trim().toLowerCase()));
        return combined.put("children", children);
    }

    /** Checks that every level has a field and a known condition. */
    public static JSONObject fromJSONObject(JSONObject criteria) throws SDPAPIException
    {
        // The condition is checked before the field, so a level lacking both reports the
        // condition.
        comparator(criteria);
        if (!criteria.has("field"))
        {
            throw new SDPAPIException(4001, "field");
        }
        // Children are checked recursively, so a bad condition or a missing field at any depth
        // rejects the whole criteria. The object itself is returned unchanged.
        JSONArray children = criteria.optJSONArray("children", new JSONArray());
        for (int i = 0; i < children.length(); i++)
        {
            fromJSONObject(children.getJSONObject(i));
        }
        return criteria;
    }

    public static Rule getRule(JSONObject criteria) throws SDPAPIException
    {
        return new Rule.Builder().withExpression(fromJSONObject(criteria)).build();
    }

    private static int comparator(JSONObject criteria) throws SDPAPIException
    {
        String condition = criteria.optString("condition");
        // "eq" is an alias for 0. A missing condition reads as the empty string, which is not in
        // the list, so indexOf gives -1 and the condition is rejected.
        int comparator = "eq".equals(condition) ? 0 : CONDITIONS.indexOf(condition);
        if (comparator < 0)
        {
            throw new SDPAPIException(4001, "condition");
        }
        return comparator;
    }

    static Criteria getCriteria(Entity entity, JSONObject criteria, SelectQuery query) throws SDPAPIException
    {
        // Walks the dotted path one lookup at a time. For "module.name", the module field must be
        // a lookup, its entity's table is joined in, and name is then resolved on that entity.
        String[] path = criteria.getString("field").split("\\.");
        Entity current = entity;
        Field field = null;
        for (int i = 0; i < path.length; i++)
        {
            field = EntityFields.getFieldByName(current, path[i]);
            // Each segment must resolve to a single-valued field with a column, and every segment
            // except the last must be a lookup.
            if (field == null || field.getColumnName() == null || field.isMultiple() || (i < path.length - 1 && field.getLookup() == null))
            {
                throw new SDPAPIException(4001, criteria.getString("field"));
            }
            // A path ending in ".id", such as "workflow.id", stops on the lookup field itself. The
            // comparison then uses that field's own column on the current table, so no join is
            // needed.
            if (i == path.length - 2 && "id".equals(path[i + 1]))
            {
                break;
            }
            if (i < path.length - 1)
            {
                Entity next = Entity.getByName(field.getLookup());
                // A table already in the query is not joined again. Two criteria through the same
                // lookup therefore share one inner join, from the lookup column to the target's
                // identifier column.
                if (!query.getTableNames().contains(next.getTableName()))
                {
                    query.addJoin(new Join(current.getTableName(), next.getTableName(), new String[]{field.getColumnName()}, new String[]{next.getIdentifierField().getColumnName()}, Join.INNER_JOIN));
                }
                current = next;
            }
        }
        Object value = criteria.opt("value");
        // JSON null becomes a Java null and a JSON array becomes a List, which the in and not in
        // comparators take.
        value = value == JSONObject.NULL ? null : (value instanceof JSONArray ? ((JSONArray) value).toList() : value);
        Criteria result = new Criteria(Column.getColumn(current.getTableName(), field.getColumnName()), value, comparator(criteria));
        JSONArray children = criteria.optJSONArray("children", new JSONArray());
        for (int i = 0; i < children.length(); i++)
        {
            JSONObject child = children.getJSONObject(i);
            // Children resolve their fields from the root entity, not from the entity where the
            // parent's path ended, and they may add their own joins to the same query.
            Criteria next = getCriteria(entity, child, query);
            // Each child is folded into the running result in order, using its own operator;
            // anything other than "or", including no operator, means and.
            result = "or".equalsIgnoreCase(child.optString("logical_operator")) ? result.or(next) : result.and(next);
        }
        return result;
    }
}
