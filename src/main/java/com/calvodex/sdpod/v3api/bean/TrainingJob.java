/*
 * Reads and writes a training job's module id, name and row limit in its JSON.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A training job of a Zia module: its name, module id and the most records it trains on.
 */
public class TrainingJob extends EntityBeanObject
{
    public Long getModule()
    {
        // A missing or JSON-null module gives null; a numeric string is parsed, so "8" gives 8.
        return isNull("module") ? null : Long.valueOf(get("module").toString());
    }

    public void setModule(Long moduleId)
    {
        // Stored as a number, while the getters accept a number or a numeric string.
        put("module", moduleId);
    }

    public void setName(String name)
    {
        put("name", name);
    }

    public Long getRows()
    {
        return isNull("rows") ? null : Long.valueOf(get("rows").toString());
    }

    public void setRows(Long rows)
    {
        put("rows", rows);
    }
}
