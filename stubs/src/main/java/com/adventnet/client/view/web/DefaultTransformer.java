/*
 * Stand-in for the maker's list-view framework: renders one cell into its rendered attributes
 * (VALUE, and LINK / ACTION_LINK / TARGET for a link), and says whether a column is shown at all.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer
{
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        Object value = tableContext.getPropertyValue();
        tableContext.getRenderedAttributes().put("VALUE", value == null ? "" : ViewServlet.escape(value.toString()));
    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        return true;
    }
}
