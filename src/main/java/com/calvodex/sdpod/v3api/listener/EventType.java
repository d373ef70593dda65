/*
 * Distinguishes additions from updates in EntityEvent.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to an entity.
 */
public enum EventType
{
    ADD, UPDATE
}
