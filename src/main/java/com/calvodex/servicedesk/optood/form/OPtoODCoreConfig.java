/*
 * Wraps the single OPToODCoreConfig row with typed accessors; setters change the row in place, and
 * EntityMetaDataHandler.updateCoreConfig saves it.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.persistence.Row;

/**
 * The migration's configuration: the OPToODCoreConfig row (cloud data center and portal, OAuth
 * credential, zip size limit, status, start time and the user who started it).
 */
public class OPtoODCoreConfig
{
    private final Row row;

    public OPtoODCoreConfig(Row row)
    {
        this.row = row;
    }

    public Row getRow()
    {
        return row;
    }

    public String getCloudDataCenter()
    {
        return row.getString("CLOUD_DATA_CENTER");
    }

    public String getCloudPortalName()
    {
        return row.getString("CLOUD_PORTAL_NAME");
    }

    /**
     * terminateMigration deletes the OauthCredential row with this id.
     */
    public Long getCredentialID()
    {
        return row.getLong("CREDENTIAL_ID");
    }

    public void setCredentialID(Long credentialID)
    {
        row.set("CREDENTIAL_ID", credentialID);
    }

    public long getMaxZipSize()
    {
        return row.getLong("MAX_ZIP_SIZE");
    }

    public int getMigrationStatus()
    {
        return row.getInt("MIGRATION_STATUS");
    }

    public void setMigrationStatus(Integer migrationStatus)
    {
        // Changed in the row only; it takes effect once updateCoreConfig runs.
        row.set("MIGRATION_STATUS", migrationStatus);
    }

    public Long getStartTime()
    {
        return row.getLong("START_TIME");
    }

    public Long getUserID()
    {
        return row.getLong("USER_ID");
    }
}
