/*
 * Builds the JSON text of one real-time notification once, at construction.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A real-time notification as it is sent to a user's websocket connections (JSON).
 */
public class Message
{
    private final JSONObject json = new JSONObject();

    public Message(String message, Long notificationId, String module, String category, String type, JSONObject data)
    {
        json.put("message", message);
        json.put("notification_id", notificationId);
        json.put("module", module);
        json.put("category", category);
        json.put("type", type);
        // org.json's put removes the key for a null value, so any null argument is simply absent
        // from the sent JSON.
        json.put("data", data);
    }

    public String toString()
    {
        return json.toString();
    }
}
