/* Stand-in for the maker's persistence layer: one row of a table, its values by column name (any case). */
package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

public class Row
{
    private final String tableName;
    final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String column)
    {
        return values.get(column);
    }

    public Long getLong(String column)
    {
        Object value = values.get(column);
        return value == null ? null : (value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
    }

    public Integer getInt(String column)
    {
        Long value = getLong(column);
        return value == null ? null : value.intValue();
    }

    public String getString(String column)
    {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String column)
    {
        Object value = values.get(column);
        return value == null ? null : (value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString()));
    }

    public void set(String column, Object value)
    {
        values.put(column, value);
    }

    public Map<String, Object> getValues()
    {
        return values;
    }

    public String toString()
    {
        return tableName + values;
    }
}
