/*
 * Reads the attachments of one request as migration JSON, linking WorkOrderAttachment to
 * SDeskAttachment and giving each file its path inside the zip. Batching and counting run over
 * SDeskAttachment ids through EntityDataHandler, while getData works per parent request.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The attachments of a request (WorkOrderAttachment to SDeskAttachment), each with the path its
 * file takes in the zip, under the request's URL path.
 */
public class AttachmentMigrationHandler extends EntityDataHandler
{
    public AttachmentMigrationHandler(EntityDetailsForm entityDetails)
    {
        // Batches and the total count run over the whole SDeskAttachment table by ATTACHMENTID.
        super(entityDetails, "SDeskAttachment", "ATTACHMENTID");
    }

    public String getEntityJsonName()
    {
        return "attachment";
    }

    public String getPluralName()
    {
        return "attachments";
    }

    /**
     * No field of an attachment is HTML, unlike the description default of EntityDataHandler.
     */
    public List<String> getHTMLFieldNames()
    {
        return new ArrayList<>();
    }

    /**
     * The parent's primaryKeyValue and its "entity_url_path" transient value must be set before
     * this call; both shape the query and the paths.
     */
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderAttachment"));
        query.addJoin(new Join("WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), parentEntityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        // Ascending ids keep the JSON order stable between runs.
        query.addSortColumn(new SortColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), true));
        JSONArray attachments = new JSONArray();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDeskAttachment"); it.hasNext();)
        {
            Row row = it.next();
            JSONObject attachment = new JSONObject();
            attachment.put("id", row.getLong("ATTACHMENTID"));
            attachment.put("name", row.getString("ATTACHMENTNAME"));
            // Example: with entity_url_path "requests/5/", id 12 and name "a.txt" the path is
            // "requests/5/attachments/12/a.txt"; the prefix is used as is, so it must end with a
            // slash.
            attachment.put("file_path", parentEntityDetails.getTransientValue("entity_url_path") + "attachments/" + row.getLong("ATTACHMENTID") + "/" + row.getString("ATTACHMENTNAME"));
            attachments.put(attachment);
        }
        // A request with no attachments gives an empty array under "attachment".
        return new JSONObject().put("attachment", attachments);
    }
}
