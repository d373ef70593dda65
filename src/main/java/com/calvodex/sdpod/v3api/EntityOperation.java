/*
 * The four operations a request can run; a GET without an entity id lists.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API.
 */
public enum EntityOperation
{
    GET, ADD, UPDATE, DELETE
}
