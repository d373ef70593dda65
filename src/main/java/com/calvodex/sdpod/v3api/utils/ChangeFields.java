package com.calvodex.sdpod.v3api.utils;

/**
 * The base of ChangeUtil; the change's fields are declared with the entity in v3entities.json.
 */
public class ChangeFields
{
}
