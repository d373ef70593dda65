/* Stand-in for the maker's persistence layer: a failure to read or write the database. */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }

    public DataAccessException(String message)
    {
        super(message);
    }
}
