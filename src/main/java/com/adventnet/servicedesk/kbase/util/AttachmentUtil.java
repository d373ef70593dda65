package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.io.IOException;

/**
 * The layout of the files under fileAttachments: records are grouped in folders of 5000 ids.
 */
public class AttachmentUtil
{
	private static AttachmentUtil attachmentUtil = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return attachmentUtil;
	}

	/** The folder of a record's id: 12 gives "0_5000", 5000 gives "5000_10000". */
	public String getFolderNameForID(Long id)
	{
		long start = (id / 5000) * 5000;
		return start + "_" + (start + 5000);
	}

	/** A path relative to the working directory (the bin folder of the home) made absolute. */
	public String getAbsolutePath(String path) throws IOException
	{
		return new File(System.getProperty("user.dir"), path).getCanonicalPath();
	}
}
