/* Stand-in for the maker's request security layer: one file of a multipart request, saved to a temporary file. */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;
    private final IAMSecurityException exception;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile, IAMSecurityException exception)
    {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public String getFileName()
    {
        return fileName;
    }

    public File getUploadedFile()
    {
        return uploadedFile;
    }

    public IAMSecurityException getException()
    {
        return exception;
    }
}
