/*
 * A call that ends FAILED makes WFHandler.addChild throw SDPAPIException 4004.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The final status of an API call.
 */
public enum MessageType
{
    SUCCESS, FAILED
}
