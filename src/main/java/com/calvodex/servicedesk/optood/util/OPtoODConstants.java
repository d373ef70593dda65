package com.calvodex.servicedesk.optood.util;

/**
 * Status codes of the cloud migration, its entities and its zips, as kept in the OPToOD tables.
 */
public class OPtoODConstants
{
    public interface MigrationStatus
    {
        Integer NOT_RUNNING = 0;
        Integer RUNNING = 1;
        Integer PAUSED = 2;
        Integer STOPPED = 3;
        Integer HALTED = 4;
        Integer CANCELLED = 5;
        Integer RE_RUNNING = 6;
    }

    public interface EntityStatus
    {
        Integer NOT_STARTED = 0;
        Integer IN_PROGRESS = 1;
        Integer ZIP_CREATED = 2;
        Integer COMPLETED = 3;
    }

    public interface ZIPStatus
    {
        Integer CREATED = 1;
        Integer UPLOADED = 2;
        Integer PROCESSED = 3;
        Integer FAILED = 4;
    }
}
