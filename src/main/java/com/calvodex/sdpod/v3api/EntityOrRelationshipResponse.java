/*
 * Shapes what a caller sees from a name, an optional list key, the data and a failure. The runner
 * sets the package-private fields while the request runs, and getResultJSON builds the JSON from
 * them afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an API call: the bean of a single-entity call or the beans (JSONObject[]) of a
 * list, or the failure. A list's response_status is an array, a single entity's an object.
 */
public class EntityOrRelationshipResponse
{
    private final String name;
    private String listKey;
    private Object data;
    /**
     * A null failure means success; getFinalStatus and getResultJSON decide on nothing else.
     */
    private Exception failure;

    public EntityOrRelationshipResponse(String name)
    {
        this.name = name;
    }

    void setListKey(String listKey)
    {
        this.listKey = listKey;
    }

    void setData(Object data)
    {
        this.data = data;
    }

    void setFailure(Exception failure)
    {
        this.failure = failure;
    }

    /** Takes the failure of messages gathered outside a handler. */
    public void addMessages(EntityMessages messages)
    {
        // A null failure in the messages keeps any failure already set rather than clearing it.
        if (messages.getFailure() != null)
        {
            failure = messages.getFailure();
        }
    }

    public Object getData()
    {
        return data;
    }

    public MessageType getFinalStatus()
    {
        return failure == null ? MessageType.SUCCESS : MessageType.FAILED;
    }

    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject status = new JSONObject().put("status", failure == null ? "success" : "failed");
        if (failure == null)
        {
            status.put("status_code", 2000);
        }
        else
        {
            // A failure that is no SDPAPIException reports 4000 and no field, but still carries
            // the exception's own message.
            SDPAPIException apiException = failure instanceof SDPAPIException ? (SDPAPIException) failure : new SDPAPIException(4000);
            status.put("status_code", apiException.getStatusCode());
            status.put("messages", new JSONArray().put(new JSONObject().put("message", failure.getMessage()).putOpt("field", apiException.getField())));
        }
        JSONObject result = new JSONObject();
        // A list needs both a GET and a list key: for example, a list under "changes" gives
        // {"response_status":[{...}],"changes":[...]}, while any other call gives
        // {"response_status":{...},"<name>":{...}}.
        if (operation == EntityOperation.GET && listKey != null)
        {
            result.put("response_status", new JSONArray().put(status));
            if (data != null)
            {
                // Built with JSONArray's array constructor, so data must be an array such as
                // JSONObject[].
                result.put(listKey, new JSONArray(data));
            }
        }
        else
        {
            result.put("response_status", status);
            // putOpt leaves the key out when data is null, as after a delete or a failure.
            result.putOpt(name, data);
        }
        return result;
    }
}
