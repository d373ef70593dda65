/*
 * Stand-in for the maker's list-view framework: the configuration of one view (views.properties,
 * keys "<view>.<name>") with its columns "Alias=Table.COLUMN>transformer class", and the data the
 * view compiles.
 */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ViewModel
{
    private final String viewName;
    private final Properties config;
    private final Map<String, Column> columns = new LinkedHashMap<>();
    private final Map<String, String> transformers = new HashMap<>();
    private final Map<String, Object> compiledData = new HashMap<>();

    public ViewModel(String viewName, Properties config)
    {
        this.viewName = viewName;
        this.config = config;
        String list = getProperty("columns");
        for (String entry : list == null ? new String[0] : list.split(","))
        {
            String[] aliasAndColumn = entry.trim().split("=");
            String[] columnAndTransformer = aliasAndColumn[1].split(">");
            String[] tableAndColumn = columnAndTransformer[0].split("\\.");
            columns.put(aliasAndColumn[0], Column.getColumn(tableAndColumn[0], tableAndColumn[1]));
            if (columnAndTransformer.length > 1)
            {
                transformers.put(aliasAndColumn[0], columnAndTransformer[1]);
            }
        }
    }

    public String getViewName()
    {
        return viewName;
    }

    public String getProperty(String name)
    {
        return config.getProperty(viewName + "." + name);
    }

    /** The view's columns by alias, in their order. */
    public Map<String, Column> getColumns()
    {
        return columns;
    }

    /** The transformer class of a column, or null for the default rendering. */
    public String getTransformer(String alias)
    {
        return transformers.get(alias);
    }

    public void addCompiledData(String key, Object value)
    {
        compiledData.put(key, value);
    }
}
