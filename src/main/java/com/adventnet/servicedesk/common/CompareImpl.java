/*
 * Compares two objects by their toString text, ignoring case, so a null element throws
 * NullPointerException.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders labels alphabetically, ignoring case.
 */
public class CompareImpl implements Comparator
{
	public int compare(Object first, Object second)
	{
		return first.toString().compareToIgnoreCase(second.toString());
	}
}
