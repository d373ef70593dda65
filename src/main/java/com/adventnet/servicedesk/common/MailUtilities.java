/*
 * A null-or-empty test for strings, under which a whitespace-only string counts as non-empty.
 */
package com.adventnet.servicedesk.common;

public class MailUtilities
{
    public static boolean isNullOrEmptyString(String s)
    {
        return s == null || s.isEmpty();
    }
}
