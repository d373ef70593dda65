/*
 * Keeps two maps under the same key, one for the value and one for its source tables, shared
 * across threads as static ConcurrentHashMaps; writers drop stale values by calling tableChanged.
 */
package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory under a key, each with the tables it was built from; a write to one of
 * those tables drops it.
 */
public class CacheUtil
{
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();

    public static Object getFromCache(String key)
    {
        return VALUES.get(key);
    }

    public static void addToCache(String key, Object value, List<String> tables)
    {
        VALUES.put(key, value);
        TABLES.put(key, tables);
    }

    public static void tableChanged(String table)
    {
        TABLES.forEach((key, tables) -> {
            // Table names match ignoring case, and ConcurrentHashMap allows entries to be removed
            // during forEach because its iteration is weakly consistent.
            if (tables.stream().anyMatch(table::equalsIgnoreCase))
            {
                VALUES.remove(key);
                TABLES.remove(key);
            }
        });
    }
}
