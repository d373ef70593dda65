/*
 * Contract each migration entity handler implements; EntityMetaDataHandler builds one per entity
 * from the class named in its row.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads one entity of the migration from the database, element by element, as the JSON the cloud
 * imports.
 */
public interface EntityDataHandlerIfc
{
    /** The JSON of the current element under the entity's JSON name; empty when it can't be read. */
    JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception;

    /**
     * Key under which getData places the element; handleODInvalidChars looks values up under the
     * same key.
     */
    String getEntityJsonName();

    String getPluralName();

    List<String> getHTMLFieldNames();

    JSONObject getMetaDataJSON(String url, String key);

    Long getTotalCount() throws Exception;

    /** The next ids after the last one processed, in order; empty at the end. */
    List<Long> getNextBatch() throws Exception;

    /** The ids of a sub-entity's elements under the current element. */
    ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception;

    void handleODInvalidChars(JSONObject jsonObject);

    boolean hasUDFFields();

    void setUdfFieldsMap();

    /**
     * Whether the entity may start; in EntityDataHandler admin entities always may, and others
     * wait for every admin entity to complete.
     */
    boolean isDependentsMigrated() throws Exception;
}
