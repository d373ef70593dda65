/*
 * Holds at most one failure: each addFailure replaces the previous one, and getFailure gives null
 * until one is added.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The messages of an operation run outside a handler: its failure, if any.
 */
public class EntityMessages
{
    private Exception failure;

    public void addFailure(Exception failure)
    {
        this.failure = failure;
    }

    public Exception getFailure()
    {
        return failure;
    }
}
