/*
 * Stand-in for the maker's list-view framework: what a column transformer sees of one cell (its
 * column, its row's values by column alias, the attributes it renders) and of the view.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext
{
    private final ViewContext viewContext;
    private final String propertyName;
    private final Map<String, Object> rowValues;
    private final DataObject columnConfiguration = new DataObject();
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    /** rowValues is null when the column as a whole is asked about. */
    public TransformerContext(ViewContext viewContext, String propertyName, Map<String, Object> rowValues) throws Exception
    {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.rowValues = rowValues;
        Row row = new Row("ACColumnConfiguration");
        row.set("COLUMNALIAS", propertyName);
        columnConfiguration.addRow(row);
    }

    public ViewContext getViewContext()
    {
        return viewContext;
    }

    public HttpServletRequest getRequest()
    {
        return viewContext.getRequest();
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public DataObject getColumnConfiguration()
    {
        return columnConfiguration;
    }

    public Object getPropertyValue()
    {
        return getAssociatedPropertyValue(propertyName);
    }

    public Object getAssociatedPropertyValue(String alias)
    {
        return rowValues == null ? null : rowValues.get(alias);
    }

    public HashMap getRenderedAttributes()
    {
        return renderedAttributes;
    }
}
