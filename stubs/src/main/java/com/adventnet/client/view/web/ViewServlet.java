/*
 * Stand-in for the maker's list-view host: /ListView/<view> renders a view named in views.properties.
 * The view's retriever (<view>.retriever) gives the SelectQuery; the host runs it and renders each
 * cell through its column's transformer into an HTML table, or into JSON rows with getasjson=true.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewServlet extends HttpServlet
{
    private final Properties config = new Properties();

    public void init() throws ServletException
    {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("views.properties"))
        {
            config.load(in);
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String path = (String) request.getAttribute("javax.servlet.include.path_info");
        String viewName = (path == null ? request.getPathInfo() : path).substring(1);
        if (config.getProperty(viewName + ".retriever") == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, viewName);
            return;
        }
        try
        {
            render(new ViewContext(new ViewModel(viewName, config), request), response);
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    private void render(ViewContext viewCtx, HttpServletResponse response) throws Exception
    {
        ViewModel model = viewCtx.getModel();
        TableRetrieverAction retriever = (TableRetrieverAction) Class.forName(model.getProperty("retriever")).getDeclaredConstructor().newInstance();
        SelectQuery query = retriever.fetchAndCacheSelectQuery(viewCtx);
        retriever.setCriteria(query, viewCtx);
        retriever.setSortColumn(query, viewCtx);

        Map<String, DefaultTransformer> shown = new LinkedHashMap<>();
        for (String alias : model.getColumns().keySet())
        {
            String name = model.getTransformer(alias);
            DefaultTransformer transformer = name == null ? new DefaultTransformer() : (DefaultTransformer) Class.forName(name).getDeclaredConstructor().newInstance();
            if (transformer.checkIfColumnRendererable(new TransformerContext(viewCtx, alias, null)))
            {
                shown.put(alias, transformer);
            }
        }
        boolean json = "true".equals(viewCtx.getRequest().getParameter("getasjson"));
        JSONArray jsonRows = new JSONArray();
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(retriever.getTitle(viewCtx))).append("</title></head><body>\n<table id=\"")
            .append(viewCtx.getUniqueId()).append("\">\n<tr>");
        for (String alias : shown.keySet())
        {
            html.append("<th>").append(alias).append("</th>");
        }
        html.append("</tr>\n");
        for (Map<String, Object> values : run(query, model))
        {
            JSONObject jsonRow = new JSONObject();
            html.append("<tr>");
            for (Map.Entry<String, DefaultTransformer> column : shown.entrySet())
            {
                TransformerContext cell = new TransformerContext(viewCtx, column.getKey(), values);
                column.getValue().renderCell(cell);
                jsonRow.put(column.getKey(), values.get(column.getKey()) == null ? JSONObject.NULL : values.get(column.getKey()));
                html.append("<td>").append(cell(cell.getRenderedAttributes())).append("</td>");
            }
            jsonRows.put(jsonRow);
            html.append("</tr>\n");
        }
        html.append("</table>\n</body></html>\n");
        if (viewCtx.getRequest().getAttribute("javax.servlet.include.path_info") == null)
        {
            response.setContentType(json ? "application/json" : "text/html");
            response.setCharacterEncoding("UTF-8");
        }
        PrintWriter out = response.getWriter();
        out.print(json ? jsonRows.toString() : html.toString());
        out.flush();
    }

    /** The rows of the query, each as the values of the view's columns by alias. */
    private static List<Map<String, Object>> run(SelectQuery query, ViewModel model) throws Exception
    {
        List<Object> params = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(((SelectQueryImpl) query).toSQL(params)))
        {
            for (int i = 0; i < params.size(); i++)
            {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    Map<String, Object> values = new HashMap<>();
                    for (Map.Entry<String, Column> column : model.getColumns().entrySet())
                    {
                        values.put(column.getKey(), rs.getObject(column.getValue().toString()));
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    private static String cell(Map<String, Object> attributes)
    {
        Object link = attributes.get("LINK") != null ? attributes.get("LINK") : attributes.get("ACTION_LINK");
        String value = String.valueOf(attributes.get("VALUE"));
        if (link == null || attributes.get("NOLINK") != null)
        {
            return value;
        }
        Object target = attributes.get("TARGET");
        return "<a href=\"" + escape(link.toString()) + "\"" + (target == null ? "" : " target=\"" + escape(target.toString()) + "\"") + ">" + value + "</a>";
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
