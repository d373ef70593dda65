/*
 * Works out where stored attachment files live and what they are called. It covers folder names by
 * id range, paths resolved against the working directory or the product root, and unique names
 * within a folder. It also makes temporary copies of stored files, and it looks up upload error
 * texts in the ApplicationResources bundle.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

/**
 * Names and folders of stored files (records grouped in folders of 5000 ids) and messages of refused uploads.
 */
public class AttachmentUtil
{
	private static AttachmentUtil attachmentUtil = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return attachmentUtil;
	}

	/** The file name, or name_1.ext, name_2.ext ... while a file of that name is in the folder. */
	public static String checkAndUpdateFileName(String dirPath, String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		// The extension keeps its dot, and a name without a dot gets none, so report.pdf becomes
		// report_1.pdf, then report_2.pdf.
		String base = dot < 0 ? fileName : fileName.substring(0, dot);
		String ext = dot < 0 ? "" : fileName.substring(dot);
		String name = fileName;
		// The original name is tried first, then counting starts at 1 and stops at the first name
		// not present on disk.
		for (int i = 1; new File(dirPath, name).exists(); i++)
		{
			name = base + "_" + i + ext;
		}
		return name;
	}

	/** The message of the error code of an upload that the security filter refused. */
	public String getErrorMessage(String errorCode)
	{
		// A code without a matching key makes getString throw MissingResourceException.
		return ResourceBundle.getBundle("ApplicationResources").getString("sdp.attachment.error." + errorCode);
	}

	/** The folder of a record's id: 12 gives "0_5000", 5000 gives "5000_10000". */
	public String getFolderNameForID(Long id)
	{
		// Integer division floors the id to a multiple of 5000, so 7499 gives a start of 5000 and
		// the folder "5000_10000".
		long start = (id / 5000) * 5000;
		return start + "_" + (start + 5000);
	}

	/** A path relative to the working directory (the bin folder of the home) made absolute. */
	public String getAbsolutePath(String path) throws IOException
	{
		return new File(System.getProperty("user.dir"), path).getCanonicalPath();
	}

	/** A copy of the attachment's file in the temporary folder; a file that doesn't exist when it has none. */
	public File getUploadedTmpFile(long attachmentId) throws Exception
	{
		// nanoTime makes the name differ between calls for the same attachment.
		File tmpFile = new File(System.getProperty("java.io.tmpdir"), "attachment_" + attachmentId + "_" + System.nanoTime());
		Row row = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("SDeskAttachment");
		// ATTACHMENTPATH is appended under the fileAttachments folder of the product root.
		File stored = row == null ? null : new File(SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + row.getString("ATTACHMENTPATH"));
		if (stored != null && stored.isFile())
		{
			Files.copy(stored.toPath(), tmpFile.toPath());
		}
		return tmpFile;
	}

	public static void deleteTmpFile(File tmpFile)
	{
		// The result of delete is ignored, so a file that is already gone raises no error.
		tmpFile.delete();
	}
}
