/*
 * Pairs a field's value from before an update with its value after; getNewValue reads the new one.
 */
package com.calvodex.sdpod.v3api;

/**
 * The old and new value of a field changed by an update.
 */
public class FieldDiff
{
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(Object oldValue, Object newValue)
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
