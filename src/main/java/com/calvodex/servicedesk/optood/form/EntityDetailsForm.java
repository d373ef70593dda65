/*
 * Wraps one OPToODEntityDetails row with typed getters and setters; setters change the row in
 * place and reach the database only when EntityMetaDataHandler.updateEntityDetails saves it.
 * Alongside the row it holds the id of the element currently being processed and string values
 * that are never saved, which handlers such as AttachmentMigrationHandler read.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One entity of the migration: its OPToODEntityDetails row (name, parent, handler class, status and
 * counts), plus the element being worked on and values kept only while zipping.
 */
public class EntityDetailsForm
{
    private final Row row;
    /**
     * Id of the element currently being processed; a sub-entity handler such as
     * AttachmentMigrationHandler reads it from the parent's form as the WORKORDERID.
     */
    private Long primaryKeyValue;
    /**
     * Kept only in memory: a value such as "entity_url_path" lives as long as this object and is
     * never written to the row.
     */
    private final Map<String, String> transientValues = new HashMap<>();

    public EntityDetailsForm(Row row)
    {
        this.row = row;
    }

    public Row getRow()
    {
        return row;
    }

    public Long getEntityId()
    {
        return row.getLong("ENTITY_ID");
    }

    public String getEntityName()
    {
        return row.getString("ENTITY_NAME");
    }

    public String getHandlerClass()
    {
        return row.getString("HANDLER_CLASS");
    }

    public boolean isAdminEntity()
    {
        // A null column counts as not admin.
        return Boolean.TRUE.equals(row.getBoolean("IS_ADMIN_ENTITY"));
    }

    public void setStatus(Integer status)
    {
        row.set("STATUS", status);
    }

    public Long getTotalCount()
    {
        return row.getLong("TOTAL_COUNT");
    }

    public void setTotalCount(Long totalCount)
    {
        row.set("TOTAL_COUNT", totalCount);
    }

    public Long getProcessedCount()
    {
        return row.getLong("PROCESSED_COUNT");
    }

    public void setProcessedCount(Long processedCount)
    {
        row.set("PROCESSED_COUNT", processedCount);
    }

    /**
     * EntityDataHandler starts its batch cursor from this value, so a saved value makes the next
     * run resume after that id.
     */
    public Long getLastProcessedID()
    {
        return row.getLong("LAST_PROCESSED_ID");
    }

    public void setLastProcessedID(Long lastProcessedID)
    {
        row.set("LAST_PROCESSED_ID", lastProcessedID);
    }

    public void setFailedIDs(List<Long> failedIDs)
    {
        // Stored as one comma-joined string: [3, 7, 12] becomes "3,7,12", and an empty list
        // becomes an empty string.
        row.set("FAILED_IDS", failedIDs.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    public void setFailureCount(Long failureCount)
    {
        row.set("FAILURE_COUNT", failureCount);
    }

    public void setImportFailedCount(Long importFailedCount)
    {
        row.set("IMPORT_FAILED_COUNT", importFailedCount);
    }

    public void setStartTime(long startTime)
    {
        row.set("START_TIME", startTime);
    }

    public void setEndTime(long endTime)
    {
        row.set("END_TIME", endTime);
    }

    public Long getPrimaryKeyValue()
    {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue)
    {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getTransientValue(String key)
    {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, String value)
    {
        transientValues.put(key, value);
    }
}
