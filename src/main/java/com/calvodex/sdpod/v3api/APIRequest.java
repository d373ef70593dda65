/*
 * Holds one API call as plain public fields. getInstance fills the input, navigation and
 * operation, and addSubRequest queues child requests that run after this one and get their parent
 * id at that point.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the API: operation, entity id, input, navigation, the user it acts as (null: the
 * signed-in user) and, once run, its response. Sub-requests run after the request succeeds, under
 * the entity it added or changed.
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
    /**
     * Run in list order by getAPIResultForAPIRequest once this request has run without an
     * exception.
     */
    final List<APIRequest> subRequests = new ArrayList<>();

    /** internal marks a call made by the program; this layer checks no permissions, so it changes nothing. */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean internal, EntityOperation operation)
    {
        APIRequest request = new APIRequest();
        request.inputData = inputData;
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        return request;
    }

    /** A sub-request on the field of this request's entity, with this request's operation until changed. */
    public APIRequest addSubRequest(Field field, InputData inputData, boolean internal)
    {
        // The parent id here is entityId as it stands now, null for an add; the runner replaces
        // this navigation with the parent's real id before the sub-request runs.
        APIRequest subRequest = getInstance(inputData, new NavigationInfo(field.getName(), this.inputData.getEntity(), entityId), internal, operation);
        // The target comes from the input's entity id, which is null when the InputData was made
        // without one.
        subRequest.entityId = inputData.entityId;
        subRequests.add(subRequest);
        return subRequest;
    }
}
