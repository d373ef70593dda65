package com.calvodex.sdpod.v3api;

/**
 * One call of the API: operation, entity id, input, navigation, the user it acts as (null: the
 * signed-in user) and, once run, its response.
 */
public class APIRequest
{
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public EntityOperation operation;
    public Long entityId;
    public Long userId;
    public String convenienceOperationName;
    public EntityOrRelationshipResponse er;

    /** internal marks a call made by the program; this layer checks no permissions, so it changes nothing. */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean internal, EntityOperation operation)
    {
        APIRequest request = new APIRequest();
        request.inputData = inputData;
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        return request;
    }
}
