/*
 * Reads and saves the migration's state in the database. The core configuration and each
 * OPToODEntityDetails row are loaded into wrapper objects, changed in memory and written back
 * through save; getNextEntity picks the next top-level entity to zip, getSubEntityList its
 * children, and getInstanceOfEntity the handler that reads its data. Zip failures are added as
 * rows, and terminateMigration removes the migration's OAuth credential.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The migration as kept in the database: the core configuration, the entities to migrate in their
 * order (admin entities first) with their sub-entities, their handlers and the zip failures.
 */
public class EntityMetaDataHandler
{
    private static final String ENTITY = "OPToODEntityDetails";
    private static EntityMetaDataHandler instance = new EntityMetaDataHandler();

    public static EntityMetaDataHandler getInstance()
    {
        return instance;
    }

    public static OPtoODCoreConfig getCoreConfig() throws Exception
    {
        // A null criteria reads the whole table and the first row is taken, so one configuration
        // row is expected.
        return new OPtoODCoreConfig(DataAccessUtil.getInstance().get("OPToODCoreConfig", (Criteria) null).getFirstRow("OPToODCoreConfig"));
    }

    public void updateCoreConfig(OPtoODCoreConfig coreConfig) throws Exception
    {
        save(coreConfig.getRow());
    }

    public void updateEntityDetails(EntityDetailsForm entityDetails) throws Exception
    {
        save(entityDetails.getRow());
    }

    private void save(Row row) throws Exception
    {
        DataObject dobj = new DataObject();
        // The row is added as an update in a fresh DataObject, so only that row is written.
        dobj.updateRow(row);
        DataAccessUtil.getInstance().update(dobj);
    }

    private static Column column(String name)
    {
        return Column.getColumn(ENTITY, name);
    }

    public EntityDetailsForm getEntityByEntityId(Long entityId) throws Exception
    {
        Row row = DataAccessUtil.getInstance().get(ENTITY, new Criteria(column("ENTITY_ID"), entityId, QueryConstants.EQUAL)).getRow(ENTITY);
        return row == null ? null : new EntityDetailsForm(row);
    }

    /** The first top-level entity, admin entities first, whose zips are not all created yet. */
    public EntityDetailsForm getNextEntity() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ENTITY));
        query.addSelectColumn(column("*"));
        // Top-level entities have no parent name; ZIP_CREATED and COMPLETED ones are skipped, so
        // an entity interrupted before its zips were done is picked again.
        query.setCriteria(new Criteria(column("PARENT_ENTITY_NAME"), null, QueryConstants.EQUAL)
            .and(new Criteria(column("STATUS"), new Integer[]{OPtoODConstants.EntityStatus.ZIP_CREATED, OPtoODConstants.EntityStatus.COMPLETED}, QueryConstants.NOT_IN)));
        // IS_ADMIN_ENTITY descending puts admin entities first, then EXECUTION_ORDER ascending: an
        // admin entity with order 5 comes before a data entity with order 1.
        query.addSortColumn(new SortColumn(column("IS_ADMIN_ENTITY"), false));
        query.addSortColumn(new SortColumn(column("EXECUTION_ORDER"), true));
        // Only the first row is read; the result is null when every top-level entity is done.
        query.setRange(new Range(1, 1));
        Row row = DataAccessUtil.getInstance().get(query).getRow(ENTITY);
        return row == null ? null : new EntityDetailsForm(row);
    }

    /** The sub-entities of an entity by name, in their order. */
    public Map<String, EntityDetailsForm> getSubEntityList(String entityName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ENTITY));
        query.addSelectColumn(column("*"));
        query.setCriteria(new Criteria(column("PARENT_ENTITY_NAME"), entityName, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(column("EXECUTION_ORDER"), true));
        // LinkedHashMap keeps the execution order; two sub-entities with the same name would leave
        // only the later one.
        Map<String, EntityDetailsForm> subEntities = new LinkedHashMap<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(ENTITY); it.hasNext();)
        {
            EntityDetailsForm form = new EntityDetailsForm(it.next());
            subEntities.put(form.getEntityName(), form);
        }
        return subEntities;
    }

    /** The handler class named in the entity's row, made for that entity. */
    public EntityDataHandlerIfc getInstanceOfEntity(EntityDetailsForm entityDetails) throws Exception
    {
        // The class must have a public constructor taking one EntityDetailsForm and must implement
        // EntityDataHandlerIfc, as AttachmentMigrationHandler does.
        return (EntityDataHandlerIfc) Class.forName(entityDetails.getHandlerClass()).getConstructor(EntityDetailsForm.class).newInstance(entityDetails);
    }

    public void addFailureDetails(String zipName, String reason) throws Exception
    {
        DataObject dobj = new DataObject();
        // Each call adds a new row, so repeated failures of one zip are all kept.
        Row row = new Row("OPtoODZipFailureDetails");
        row.set("ZIP_NAME", zipName);
        row.set("REASON", reason);
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }

    /** Ends a migration that completed: its OAuth credential is no longer kept. */
    public void terminateMigration() throws Exception
    {
        // Fetches the credential whose id the core configuration holds.
        DataObject dobj = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIAL_ID"), getCoreConfig().getCredentialID(), QueryConstants.EQUAL));
        // Null criteria deletes every fetched OauthCredential row, which is only the matching one;
        // update then applies the deletion.
        dobj.deleteRows("OauthCredential", null);
        DataAccessUtil.getInstance().update(dobj);
    }
}
