/*
 * Decides which fields each listed item keeps.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request; fields_required, when given, limits the fields put in each item.
 */
public class ListInfo
{
    private final JSONArray fieldsRequired;

    public ListInfo(JSONObject listInfo)
    {
        fieldsRequired = listInfo == null ? null : listInfo.optJSONArray("fields_required");
    }

    public boolean isRequired(String fieldName)
    {
        // With no list_info or no fields_required, every field passes; otherwise the name must
        // equal an entry, so ["id","title"] lets "title" in but not "status".
        return fieldsRequired == null || fieldsRequired.toList().contains(fieldName);
    }
}
