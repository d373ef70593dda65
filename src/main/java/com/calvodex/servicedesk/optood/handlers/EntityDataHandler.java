/*
 * Base of the migration's entity handlers. It walks one table's id column in ascending batches,
 * remembering the last id returned so successive getNextBatch calls page forward, and supplies
 * defaults the subclasses override: no sub-entities, no custom fields, description as the only
 * HTML field. It also strips control characters from an element's JSON and makes data entities
 * wait until all admin entities are completed.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * What the entity handlers share: the rows of one table read in batches by id, the meta JSON,
 * the removal of characters the cloud rejects, and the wait for the admin entities.
 */
public abstract class EntityDataHandler implements EntityDataHandlerIfc
{
    static final int BATCH_SIZE = 50;
    protected final EntityDetailsForm entityDetails;
    private final String table;
    private final String idColumn;
    /**
     * Cursor of the batching: seeded from the row's LAST_PROCESSED_ID so a resumed run continues
     * after it, then moved only by getNextBatch and never written back to the row here.
     */
    private Long lastBatchId;

    protected EntityDataHandler(EntityDetailsForm entityDetails, String table, String idColumn)
    {
        this.entityDetails = entityDetails;
        this.table = table;
        this.idColumn = idColumn;
        this.lastBatchId = entityDetails.getLastProcessedID();
    }

    protected Row getRow(String table, String column, Long id) throws Exception
    {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL)).getRow(table);
    }

    public Long getTotalCount() throws Exception
    {
        // Counts the whole table, whatever the parent; with no result row it returns 0.
        return SDQueryExecutor.execQuery("SELECT COUNT(*) FROM " + table, ds -> ds.next() ? ds.getAsLong(1) : 0L);
    }

    public List<Long> getNextBatch() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, idColumn));
        if (lastBatchId != null)
        {
            // Only ids above the cursor: with ids 1 to 120 and no cursor, calls return 1 to 50, 51
            // to 100, 101 to 120, then an empty list.
            query.setCriteria(new Criteria(Column.getColumn(table, idColumn), lastBatchId, QueryConstants.GREATER_THAN));
        }
        query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
        query.setRange(new Range(1, BATCH_SIZE));
        List<Long> ids = new ArrayList<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(table); it.hasNext();)
        {
            // Set per row, so after a partial batch the cursor already sits at its last id.
            lastBatchId = it.next().getLong(idColumn);
            ids.add(lastBatchId);
        }
        return ids;
    }

    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
    {
        return new ArrayList<>();
    }

    public JSONObject getMetaDataJSON(String url, String key)
    {
        return new JSONObject().put("url", url).put("key", key);
    }

    /** Drops control characters (other than tab and line breaks) from the element's text values. */
    public void handleODInvalidChars(JSONObject jsonObject)
    {
        JSONObject data = jsonObject.optJSONObject(getEntityJsonName());
        // Keys are copied first because put replaces values while the loop runs; a missing or
        // non-object element leaves nothing to clean.
        for (String key : data == null ? new ArrayList<String>() : new ArrayList<>(data.keySet()))
        {
            if (data.get(key) instanceof String)
            {
                // Removes 0x00 to 0x08, 0x0B, 0x0C, 0x0E to 0x1F and 0x7F, keeping tab, line feed
                // and carriage return; only top-level string values are cleaned.
                data.put(key, data.getString(key).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", ""));
            }
        }
    }

    public boolean hasUDFFields()
    {
        return false;
    }

    public void setUdfFieldsMap()
    {
    }

    /** Data entities wait until every admin entity has been imported. */
    public boolean isDependentsMigrated() throws Exception
    {
        if (entityDetails.isAdminEntity())
        {
            return true;
        }
        // Pending means an admin entity whose status is anything but COMPLETED.
        Criteria pending = new Criteria(Column.getColumn("OPToODEntityDetails", "IS_ADMIN_ENTITY"), true, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, QueryConstants.NOT_EQUAL));
        return DataAccessUtil.getInstance().get("OPToODEntityDetails", pending).isEmpty();
    }

    public List<String> getHTMLFieldNames()
    {
        List<String> names = new ArrayList<>();
        names.add("description");
        return names;
    }
}
