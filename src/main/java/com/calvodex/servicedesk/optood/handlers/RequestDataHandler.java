package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Requests (WorkOrder rows) and the ids of their notes. A request without a subject can't be
 * imported, so it gives no data.
 */
public class RequestDataHandler extends EntityDataHandler
{
    public RequestDataHandler(EntityDetailsForm entityDetails)
    {
        super(entityDetails, "WorkOrder", "WORKORDERID");
    }

    public String getEntityJsonName()
    {
        return "request";
    }

    public String getPluralName()
    {
        return "requests";
    }

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
    {
        Row row = getRow("WorkOrder", "WORKORDERID", entityDetails.getPrimaryKeyValue());
        if (row == null || row.getString("TITLE") == null || row.getString("TITLE").trim().isEmpty())
        {
            return new JSONObject();
        }
        JSONObject request = new JSONObject();
        request.put("id", row.getLong("WORKORDERID"));
        request.put("subject", row.getString("TITLE"));
        request.put("description", row.getString("DESCRIPTION") == null ? "" : row.getString("DESCRIPTION"));
        request.put("created_time", row.getLong("CREATEDTIME"));
        return new JSONObject().put("request", request);
    }

    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
    {
        ArrayList<Long> ids = new ArrayList<>();
        if ("note".equals(subEntityDetails.getEntityName()))
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Notes"));
            query.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
            query.setCriteria(new Criteria(Column.getColumn("Notes", "WORKORDERID"), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("Notes", "NOTESID"), true));
            for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Notes"); it.hasNext();)
            {
                ids.add(it.next().getLong("NOTESID"));
            }
        }
        return ids;
    }
}
