/*
 * Reads NotificationContent rows by type, tells whether a type is enabled, and fills template text
 * from a data object using placeholder lists such as the event reminder's. getReplacedString takes
 * each value's table and column from the list, so it works with any list of three-element arrays
 * shaped like the one built here.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notification templates (NotificationContent by type) and the filling of their placeholders.
 */
public class NotificationUtil
{
    private static NotificationUtil notificationUtil = new NotificationUtil();

    public static NotificationUtil getInstance()
    {
        return notificationUtil;
    }

    public DataObject getNotificationDetails(String notificationType) throws Exception
    {
        return DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
    }

    public boolean isNotificationEnabled(String notificationType) throws Exception
    {
        // getRow gives the first NotificationContent row, so a type without any row counts as
        // disabled.
        Row row = getNotificationDetails(notificationType).getRow("NotificationContent");
        return row != null && row.getBoolean("ISENABLED");
    }

    /** The placeholders of the event reminder: placeholder, table and column of its value. */
    public static List<String[]> getReplaceListForEventReminder()
    {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"$Title", "TaskTable", "TITLE"});
        list.add(new String[]{"$Description", "TaskTable", "DESCRIPTION"});
        list.add(new String[]{"$ScheduledStartTime", "TaskTable", "SCHEDULEDSTARTTIME"});
        return list;
    }

    /**
     * Puts the values of the data object in place of the placeholders; times (columns ending in
     * TIME) are written as dates. A placeholder without a value becomes empty when blankIfMissing,
     * else it stays.
     */
    public String getReplacedString(String text, DataObject dataObject, List<String[]> replaceList, boolean blankIfMissing)
    {
        for (String[] entry : replaceList)
        {
            // getFirstValue reads the named column from the first row of the named table; entry[1]
            // is the table and entry[2] the column.
            Object value = dataObject.getFirstValue(entry[1], entry[2]);
            if (value != null && entry[2].endsWith("TIME"))
            {
                // Time columns hold epoch milliseconds, which are formatted in the JVM's default
                // locale, style and time zone.
                value = DateFormat.getDateTimeInstance().format(new Date(((Number) value).longValue()));
            }
            if (value != null || blankIfMissing)
            {
                // String.replace swaps every occurrence, so a placeholder that is a prefix of
                // another, such as $Title before a $TitleFull, would cut into the longer one; the
                // order of the list therefore matters.
                text = text.replace(entry[0], value == null ? "" : value.toString());
            }
        }
        return text;
    }
}
