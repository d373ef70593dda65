/*
 * Declares what a module must supply so that shared attachment code can list and save its
 * attachments: a query joined to the module's record, and the link rows for a new attachment.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Attachments of a module: the query joins that reach them and the link rows that tie them to a
 * module's record.
 */
public interface AttachmentUtilInterface
{
	public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID);

	public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID, Long time, String desc) throws Exception;
}
