/* Stand-in for the maker's request security layer: why an upload was refused, as an error code. */
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception
{
    private final String errorCode;

    public IAMSecurityException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
