package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The zips of the migration (OPToODZipDetails) and where the migration stands.
 */
public class ZipDataUtil
{
    private static final String ZIP = "OPToODZipDetails";
    private static final String ENTITY = "OPToODEntityDetails";
    private static ZipDataUtil instance = new ZipDataUtil();

    public static ZipDataUtil getInstance()
    {
        return instance;
    }

    /** Zip creation stops when the migration is no longer running (paused, stopped, cancelled). */
    public boolean canStopZipCreation() throws Exception
    {
        int status = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        return status != OPtoODConstants.MigrationStatus.RUNNING && status != OPtoODConstants.MigrationStatus.RE_RUNNING;
    }

    private ArrayList<HashMap<String, Object>> getZips(Integer status) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ZIP));
        query.addSelectColumn(Column.getColumn(ZIP, "*"));
        query.setCriteria(new Criteria(Column.getColumn(ZIP, "STATUS"), status, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn(ZIP, "ZIP_ID"), true));
        ArrayList<HashMap<String, Object>> zips = new ArrayList<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(ZIP); it.hasNext();)
        {
            zips.add(new HashMap<>(it.next().getValues()));
        }
        return zips;
    }

    /** Uploaded zips whose import is awaited. */
    public ArrayList<HashMap<String, Object>> getListOfPendingZips() throws Exception
    {
        return getZips(OPtoODConstants.ZIPStatus.UPLOADED);
    }

    public ArrayList<HashMap<String, Object>> getListOfZipsToBeUploaded() throws Exception
    {
        return getZips(OPtoODConstants.ZIPStatus.CREATED);
    }

    /** Sets the given columns of the zip's row, if it is still kept. */
    public void updateZipEntry(Long zipId, HashMap<String, Object> zipDetails) throws Exception
    {
        DataObject dobj = DataAccessUtil.getInstance().get(ZIP, new Criteria(Column.getColumn(ZIP, "ZIP_ID"), zipId, QueryConstants.EQUAL));
        Row row = dobj.getRow(ZIP);
        if (row == null)
        {
            return;
        }
        for (Map.Entry<String, Object> entry : zipDetails.entrySet())
        {
            row.set(entry.getKey(), entry.getValue());
        }
        dobj.updateRow(row);
        DataAccessUtil.getInstance().update(dobj);
    }

    private boolean noEntity(Criteria criteria) throws Exception
    {
        Criteria topLevel = new Criteria(Column.getColumn(ENTITY, "PARENT_ENTITY_NAME"), null, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get(ENTITY, topLevel.and(criteria)).isEmpty();
    }

    /** Every entity to migrate has been imported. */
    public boolean isMigrationCompleted() throws Exception
    {
        return noEntity(new Criteria(Column.getColumn(ENTITY, "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, QueryConstants.NOT_EQUAL));
    }

    /** Some zip was imported with failed records. */
    public boolean isMigrationCompletedWithFailures() throws Exception
    {
        return !DataAccessUtil.getInstance().get(ZIP, new Criteria(Column.getColumn(ZIP, "STATUS"), OPtoODConstants.ZIPStatus.FAILED, QueryConstants.EQUAL)).isEmpty();
    }

    /** The admin entities have been imported and no data entity has been started yet. */
    public boolean isAdminMigrationCompleted() throws Exception
    {
        Criteria adminPending = new Criteria(Column.getColumn(ENTITY, "IS_ADMIN_ENTITY"), true, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn(ENTITY, "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, QueryConstants.NOT_EQUAL));
        Criteria dataStarted = new Criteria(Column.getColumn(ENTITY, "IS_ADMIN_ENTITY"), false, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn(ENTITY, "STATUS"), OPtoODConstants.EntityStatus.NOT_STARTED, QueryConstants.NOT_EQUAL));
        return noEntity(adminPending) && noEntity(dataStarted);
    }
}
