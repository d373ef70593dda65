package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONObject;

/**
 * Notes of a request (Notes rows).
 */
public class NoteDataHandler extends EntityDataHandler
{
    public NoteDataHandler(EntityDetailsForm entityDetails)
    {
        super(entityDetails, "Notes", "NOTESID");
    }

    public String getEntityJsonName()
    {
        return "note";
    }

    public String getPluralName()
    {
        return "notes";
    }

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
    {
        Row row = getRow("Notes", "NOTESID", entityDetails.getPrimaryKeyValue());
        if (row == null)
        {
            return new JSONObject();
        }
        JSONObject note = new JSONObject();
        note.put("id", row.getLong("NOTESID"));
        note.put("description", row.getString("NOTESTEXT") == null ? "" : row.getString("NOTESTEXT"));
        note.put("created_time", row.getLong("NOTESDATE"));
        return new JSONObject().put("note", note);
    }
}
