/*
 * Runs v3 API calls from inside the program. It builds an APIRequest for an entity and its
 * operation, sets the target id, user and operation name on it, and lets WorkflowSDPODAPIUtil fill
 * in the result. The caller reads that result from the returned request's er field.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Calls of the v3 API made by the program.
 */
public class SDPAPIUtil
{
    /**
     * Runs one call and gives the request with its response in er. input is the entity's JSON;
     * listInfo, when given, is the input of a GET instead. userId is the user the call acts as
     * (null: the signed-in user); internal and beginNewTxn change nothing in this layer.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, String convenienceOperationName, boolean internal, Long userId, boolean beginNewTxn, JSONObject listInfo)
    {
        Entity entity = Entity.getByName(entityName);
        // When listInfo is given, input is ignored and the request input becomes {"list_info":
        // listInfo}.
        APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfo == null ? input : new JSONObject().put("list_info", listInfo)), navigationInfo, internal, operation);
        apiRequest.entityId = entityId;
        apiRequest.userId = userId;
        apiRequest.convenienceOperationName = convenienceOperationName;
        // The result is read from apiRequest, not from a return value.
        WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entity, apiRequest);
        return apiRequest;
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, boolean internal, Long userId)
    {
        // This overload passes no operation name and no list input, with beginNewTxn false.
        return invokeAPICall(entityName, entityId, operation, input, navigationInfo, null, internal, userId, false, null);
    }

    /** The full bean, or null when there is no such entity. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId)
    {
        // This is an internal GET as the signed-in user with no input, and the data is cast to
        // EntityBeanObject.
        return (EntityBeanObject) invokeAPICall(entityName, entityId, EntityOperation.GET, null, null, null, true, null, false, null).er.getData();
    }
}
