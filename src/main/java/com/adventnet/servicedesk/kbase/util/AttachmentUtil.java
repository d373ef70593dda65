package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Names of stored files and messages of refused uploads.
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
		String base = dot < 0 ? fileName : fileName.substring(0, dot);
		String ext = dot < 0 ? "" : fileName.substring(dot);
		String name = fileName;
		for (int i = 1; new File(dirPath, name).exists(); i++)
		{
			name = base + "_" + i + ext;
		}
		return name;
	}

	/** The message of the error code of an upload that the security filter refused. */
	public String getErrorMessage(String errorCode)
	{
		return ResourceBundle.getBundle("ApplicationResources").getString("sdp.attachment.error." + errorCode);
	}
}
