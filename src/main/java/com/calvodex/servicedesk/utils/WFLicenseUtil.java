/*
 * Always answers false for the change module, so callers treat that module as off.
 */
package com.calvodex.servicedesk.utils;

/**
 * Licence checks of the workflow modules. There is no licence in this product, so each answers
 * unlicensed.
 */
public class WFLicenseUtil
{
    public static boolean isChangeModuleEnabled()
    {
        return false;
    }
}
