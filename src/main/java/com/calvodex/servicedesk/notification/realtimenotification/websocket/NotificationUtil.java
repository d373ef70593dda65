/*
 * Lists the users currently connected to the notification endpoint.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

/**
 * The users that real-time notifications can reach.
 */
public class NotificationUtil
{
    private static NotificationUtil notificationUtil = new NotificationUtil();

    public static NotificationUtil getInstance()
    {
        return notificationUtil;
    }

    /** The ids (as strings) of the users connected to the notification endpoint. */
    public ArrayList getLoggedInUsers()
    {
        // A copy, so later connects and disconnects do not change the returned list.
        return new ArrayList<>(NotificationServlet.getConnectedUsers());
    }
}
