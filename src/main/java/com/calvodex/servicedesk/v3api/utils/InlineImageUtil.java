/*
 * Maps a media-file image path to its file under the home's fileAttachments folder.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;

/**
 * Files of inline images kept as media files, under <home>/fileAttachments.
 */
public class InlineImageUtil
{
    /** "/mediaFiles/..." as a file under <home>/fileAttachments. */
    public static String getAbsolutePath(String imagePath)
    {
        // The path is kept from "mediaFiles" on. For example, "/x/mediaFiles/a/b.png" gives
        // <home>/fileAttachments/mediaFiles/a/b.png with the platform separator. A path without
        // "mediaFiles" makes substring(-1) throw.
        return SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + imagePath.substring(imagePath.indexOf("mediaFiles")).replace('/', File.separatorChar);
    }
}
