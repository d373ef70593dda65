package com.calvodex.servicedesk.optood.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the zips of the migration under <home>/Conversion/Zip_Files. A zip is opened on its first
 * entry; a new element doesn't go into a zip whose entries would pass the size limit (the sizes
 * counted are those of the files put in). Closing a zip adds its OPToODZipDetails row, with the
 * number of elements it completed.
 */
public class ZipUtil
{
    private final String zipDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "Conversion" + File.separator + "Zip_Files";
    private long maxZipSize;
    private Long entityId;
    private String entityName;
    private long zipId;
    private ZipOutputStream zipStream;
    private long currentSize;
    private long counter;

    public void init() throws Exception
    {
        new File(zipDir).mkdirs();
        maxZipSize = EntityMetaDataHandler.getCoreConfig().getMaxZipSize();
        zipId = RelationalAPI.getInstance().nextId();
    }

    public void setEntityId(Long entityId)
    {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public long getMaxZipSize()
    {
        return maxZipSize;
    }

    public void setMaxZipSize(long maxZipSize)
    {
        this.maxZipSize = maxZipSize;
    }

    /** The zip being written, or the one the next entry opens. */
    public String getCurrentZipName()
    {
        return entityName + "_" + zipId + ".zip";
    }

    public void incrementCounter()
    {
        counter++;
    }

    private void write(String name, byte[] data) throws Exception
    {
        if (zipStream == null)
        {
            zipStream = new ZipOutputStream(new FileOutputStream(new File(zipDir, getCurrentZipName())));
        }
        zipStream.putNextEntry(new ZipEntry(name));
        zipStream.write(data);
        zipStream.closeEntry();
        currentSize += data.length;
    }

    /** An element's JSON; an element that would pass the limit of a zip in use closes it and is not added. */
    public boolean addDataToZip(String name, byte[] data, boolean isEntity) throws Exception
    {
        if (isEntity && currentSize > 0 && currentSize + data.length > maxZipSize)
        {
            closeZip();
            return false;
        }
        write(name, data);
        return true;
    }

    /** An attachment's file, unless it would pass the limit (the zip is full). */
    public boolean addAttachmentToZip(String zipPath, String filePath) throws Exception
    {
        File file = new File(filePath);
        if (currentSize + file.length() > maxZipSize)
        {
            return false;
        }
        write(zipPath, Files.readAllBytes(file.toPath()));
        return true;
    }

    /** The JSON of the attachments put in this zip; a full zip is then closed. */
    public void addAttachmentJsonToZip(String name, byte[] data, Boolean isCurrentZipFull) throws Exception
    {
        write(name, data);
        if (isCurrentZipFull)
        {
            closeZip();
        }
    }

    /** An inline image of an element, into the zip its JSON went to; false when no zip is open or its file is missing. */
    public boolean addImageToZip(String zipPath, String filePath) throws Exception
    {
        File file = new File(filePath);
        if (zipStream == null || !file.isFile())
        {
            return false;
        }
        write(zipPath, Files.readAllBytes(file.toPath()));
        return true;
    }

    public void closeZip() throws Exception
    {
        if (zipStream == null)
        {
            return;
        }
        zipStream.close();
        DataObject dobj = new DataObject();
        Row row = new Row("OPToODZipDetails");
        row.set("ZIP_ID", zipId);
        row.set("ZIP_NAME", getCurrentZipName());
        row.set("ENTITY_ID", entityId);
        row.set("ENTITY_COUNT", counter);
        row.set("STATUS", OPtoODConstants.ZIPStatus.CREATED);
        row.set("CREATED_TIME", System.currentTimeMillis());
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        zipStream = null;
        currentSize = 0;
        counter = 0;
        zipId = RelationalAPI.getInstance().nextId();
    }
}
