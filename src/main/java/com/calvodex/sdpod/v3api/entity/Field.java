/*
 * Parses one field declaration into the description that handlers use to map bean keys to columns,
 * lookups and list tables. The constructor takes either a bare column name or a JSON object.
 * Nested "fields" are parsed recursively into sub-fields, which inherit the resolved table name. A
 * group holder stamps its own name on each sub-field as its group. Everything is set at
 * construction, and the accessors only read it.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A field of an entity as declared in v3entities.json: a column of the entity's table, a lookup of
 * another entity (the column holds its id), or a list kept in a table of its own (rows found by
 * parent_column) whose items are a lookup or objects of sub-fields. A dummy field has no column.
 * A group holder (flag group) holds its sub-fields in one object of the bean, each sub-field a
 * column of the entity's table; an internal field is the program's own and is never written by
 * the handler; type and security (an object whose type is, e.g., "JSONArray") say how a stored text
 * value is read.
 */
public class Field
{
    private final String name;
    private final String tableName;
    private String columnName;
    private String lookup;
    private String parentColumn;
    private String displayKey;
    private boolean html;
    private boolean dummy;
    private boolean udfHolder;
    private boolean internal;
    private boolean groupHolder;
    private String group;
    private String type;
    private JSONObject securityAttr;
    private final List<Field> fields = new ArrayList<>();

    /** spec is a column name, or an object of column, lookup, table, parent_column, fields and flags. */
    public Field(String tableName, String name, Object spec)
    {
        this.name = name;
        // A bare string declares a plain column of the given table. Every flag stays false, and
        // lookup, parent column and sub-fields stay null or empty, so isPartialDataField is true.
        if (spec instanceof String)
        {
            this.tableName = tableName;
            this.columnName = (String) spec;
            return;
        }
        JSONObject json = (JSONObject) spec;
        // The table defaults to the entity's table. Sub-fields receive this resolved name, so the
        // items of a list field are read from and written to its own table.
        this.tableName = json.optString("table", tableName);
        // Absent keys give null rather than an empty string, because callers test these values
        // against null, as isMultiple and isPartialDataField do.
        columnName = json.optString("column", null);
        lookup = json.optString("lookup", null);
        parentColumn = json.optString("parent_column", null);
        displayKey = json.optString("display_key", null);
        html = json.optBoolean("html");
        dummy = json.optBoolean("dummy");
        udfHolder = json.optBoolean("udf_holder");
        internal = json.optBoolean("internal");
        groupHolder = json.optBoolean("group");
        type = json.optString("type", null);
        securityAttr = json.optJSONObject("security");
        JSONObject subFields = json.optJSONObject("fields");
        if (subFields != null)
        {
            for (String key : subFields.keySet())
            {
                // The recursion allows nested declarations, and the sub-fields keep the JSON
                // object's key iteration order, which readList and write also follow.
                Field field = new Field(this.tableName, key, subFields.get(key));
                // The group is set here because the child's constructor does not know its parent's
                // name. Under a parent that is not a group holder, such as a list of objects, it
                // stays null.
                field.group = groupHolder ? name : null;
                fields.add(field);
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /** The name of the entity this field looks up, or null. */
    public String getLookup()
    {
        return lookup;
    }

    public String getParentColumn()
    {
        return parentColumn;
    }

    /** The sub-fields of each item of a list field. */
    public List<Field> getFields()
    {
        return fields;
    }

    /**
     * A field is a list exactly when it names a parent column. Its lookup, column and sub-fields
     * then describe each item row.
     */
    public boolean isMultiple()
    {
        return parentColumn != null;
    }

    public String getDisplayKey()
    {
        return displayKey;
    }

    public boolean isHtml()
    {
        return html;
    }

    public boolean isDummyColumn()
    {
        return dummy;
    }

    public boolean isUDFHolder()
    {
        return udfHolder;
    }

    /** A plain column of the entity's own row; the partial data of an entity holds only these. */
    public boolean isPartialDataField()
    {
        // For example, a field with a lookup, with parent_column, or flagged dummy is left out.
        return !dummy && lookup == null && !isMultiple();
    }

    public boolean isInternal()
    {
        return internal;
    }

    public boolean isGroupHolder()
    {
        return groupHolder;
    }

    /** The group holder whose object holds this field, or null. */
    public String getGroup()
    {
        return group;
    }

    public String getType()
    {
        return type;
    }

    public JSONObject getSecurityAttr()
    {
        return securityAttr;
    }
}
