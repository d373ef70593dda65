/*
 * Lists the user-defined fields attached to a holder field's table. It reads the
 * UDFFieldDefinition rows whose TABLENAME equals that table and wraps each row as a Field on the
 * same table, keyed by its field name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user-defined fields of a holder field: the UDFFieldDefinition rows of the holder's table, by
 * field name, each a column of that table.
 */
public class UDFValueHandler
{
    public static Map<String, Field> getDynamicFields(Field holder) throws Exception
    {
        // The map keeps the order in which the query returns rows, and it comes back empty when no
        // row matches.
        Map<String, Field> fields = new LinkedHashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("UDFFieldDefinition", "TABLENAME"), holder.getTableName(), 0);
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get("UDFFieldDefinition", criteria).getRows("UDFFieldDefinition"); rows.hasNext();)
        {
            Row row = rows.next();
            // A repeated FIELDNAME replaces the earlier Field but keeps its first position in the
            // map.
            fields.put(row.getString("FIELDNAME"), new Field(holder.getTableName(), row.getString("FIELDNAME"), row.getString("COLUMNNAME")));
        }
        return fields;
    }
}
