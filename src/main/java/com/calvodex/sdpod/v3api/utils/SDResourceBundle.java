/*
 * Looks a key up in the ApplicationResources bundle and falls back to the key itself; placeholders
 * are filled by MessageFormat only when arguments are given.
 */
package com.calvodex.sdpod.v3api.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of ApplicationResources; a missing key is given back as it is.
 */
public class SDResourceBundle
{
    public static String getI18nMsg(String key, Object... args)
    {
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");
        String message = bundle.containsKey(key) ? bundle.getString(key) : key;
        // With no arguments the text is returned untouched, so quotes and braces in it are not
        // processed.
        return args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
