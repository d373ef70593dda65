/* Stand-in for the maker's query framework: rows from startIndex (1 is the first) up to numOfObjects. */
package com.adventnet.ds.query;

public class Range
{
    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects)
    {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
