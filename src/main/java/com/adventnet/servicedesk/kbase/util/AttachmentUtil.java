package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.nio.file.Files;

/**
 * Attachment files: kept under <home>/fileAttachments at the path of their SDeskAttachment row.
 */
public class AttachmentUtil
{
    private static AttachmentUtil instance = new AttachmentUtil();

    public static AttachmentUtil getInstance()
    {
        return instance;
    }

    /** A copy of the attachment's file in the temporary folder; a file that doesn't exist when it has none. */
    public File getUploadedTmpFile(long attachmentId) throws Exception
    {
        File tmpFile = new File(System.getProperty("java.io.tmpdir"), "attachment_" + attachmentId + "_" + System.nanoTime());
        Row row = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("SDeskAttachment");
        File stored = row == null ? null : new File(SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + row.getString("ATTACHMENTPATH"));
        if (stored != null && stored.isFile())
        {
            Files.copy(stored.toPath(), tmpFile.toPath());
        }
        return tmpFile;
    }

    public static void deleteTmpFile(File tmpFile)
    {
        tmpFile.delete();
    }
}
